/*
 * Stand-in for JasperAssistant's report viewer widget, which no package registry serves.
 * Written for Koguja from its one caller (DlgReportPreview): it shows the pages of a filled
 * report, each drawn with JasperReports' own page-to-image export. It has no toolbar.
 */
package com.jasperassistant.designer.viewer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Renders every page of the filled report once, at scale 1, as a bordered image label stacked in
 * one scrolling column; each label's dispose listener frees its image.
 */
public class ViewerComposite extends Composite {

	private final ScrolledComposite scroller;
	private final Composite pages;

	public ViewerComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		scroller = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		pages = new Composite(scroller, SWT.NONE);
		pages.setLayout(new GridLayout(1, false));
		scroller.setContent(pages);
	}

	public ViewerComposite getReportViewer() {
		return this;
	}

	public void setDocument(JasperPrint print) {
		for (int i = 0; i < print.getPages().size(); i++) {
			Label page = new Label(pages, SWT.BORDER);
			final Image image = new Image(getDisplay(), new ByteArrayInputStream(toPng(print, i)));
			page.setImage(image);
			page.addDisposeListener(e -> image.dispose());
		}
		pages.setSize(pages.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	private static byte[] toPng(JasperPrint print, int pageIndex) {
		try {
			BufferedImage image = (BufferedImage) JasperPrintManager.printPageToImage(print, pageIndex, 1f);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (JRException | IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
