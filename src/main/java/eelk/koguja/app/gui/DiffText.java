/*
 * Registers itself as a modify listener on a Text and, on every edit, compares the field's content
 * with a base text. It paints the background red when they differ and in the system widget
 * background colour when they match. While no base text is set, edits leave the colour untouched.
 * The base can be given to the constructor or set later.
 */
package eelk.koguja.app.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;

/**
 * Changes a text field's background color depending on whether its value differs from the base text
 */
public class DiffText implements ModifyListener
{
    protected Color disabledBackGroundColor;
    protected Color changedBackGroundColor;
    private final org.eclipse.swt.widgets.Text textField;
    private String baseText; //text (of the field) to which new values are compared
    
    public DiffText(org.eclipse.swt.widgets.Text textField)
    {
        this.textField = textField;
        initComponents();
    }
    
    public DiffText(org.eclipse.swt.widgets.Text textField, String oldText)
    {
        this.textField = textField;
        setBaseText(oldText);
        initComponents();
    }
    
    public void initComponents()
    {
        textField.addModifyListener(this);
        // The colour named "disabled" is the system widget background, used to mark an unchanged
        // value.
        disabledBackGroundColor = textField.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
        changedBackGroundColor = textField.getDisplay().getSystemColor(SWT.COLOR_RED);
    }
    
    @Override
    public void modifyText(ModifyEvent e)
    {
        // With no base text there is nothing to compare, so the background keeps whatever colour
        // it has.
        if(baseText == null) return;
        
        // The comparison is exact and case-sensitive, so a base of "Tartu" and a field of "tartu"
        // turns the field red.
        if (textField.getText().equals(baseText))
            textField.setBackground(disabledBackGroundColor);
        else
            textField.setBackground(changedBackGroundColor);
    }

    public String getBaseText() {
        return baseText;
    }

    public void setBaseText(String baseText) {
        // The new base only affects the colour at the next modify event; the current background is
        // not repainted here.
        this.baseText = baseText;
    }
}
