package eelk.koguja.app.dlg;

import eelk.koguja.lib.util.Resources;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract class with OK/Cancel buttons to be subclassed by dialogs. Localized
 * text is used for the buttons.
 */
public abstract class OKCancelIconDialog extends IconAndMessageDialog {
    /**
     * Regular constructor.
     * 
     * @param shell
     *            The shell.
     */
    public OKCancelIconDialog(Shell shell) {
        super(shell);
    }

    /**
     * Set the localized text for OK and Cancel buttons.
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public Control createContents(Composite parent) {
        // The buttons exist only after super.createContents has run. Before that, getButton would
        // return null.
        Composite panel = (Composite) super.createContents(parent);

        Button btnOK = getButton(IDialogConstants.OK_ID);
        btnOK.setText(Resources.getGenString("OK"));
        Button btnCancel = getButton(IDialogConstants.CANCEL_ID);
        btnCancel.setText(Resources.getGenString("Cancel"));

        return panel;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Created before super.createDialogArea so the icon label comes ahead of the main area
        // among parent's children. imageLabel is the field inherited from IconAndMessageDialog.
        imageLabel = new Label(parent, SWT.NULL);
        imageLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        imageLabel.setImage(getImage());
        return super.createDialogArea(parent);
    }


    /**
     * Get message image. None by default.
     * 
     * @see org.eclipse.jface.dialogs.IconAndMessageDialog#getImage()
     */
    public Image getImage() {
        // Subclasses override this to supply an icon. With null, the label is created but stays
        // empty.
        return null;
    }

}
