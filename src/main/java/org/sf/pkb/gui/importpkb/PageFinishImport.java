/*
 * Final page of the import wizard. It shows the added and overwritten counts held in the wizard's
 * shared WizardData. updateSuccessMessage writes into the label made by createControl, so it must
 * run after the page is created and after the counts are set.
 */
package org.sf.pkb.gui.importpkb;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.sf.pkb.resources.Resources;

/**
 * Last page of the import wizard: how many items the import added and overwrote.
 */
public class PageFinishImport extends WizardPage {
	public final static String PAGE_NAME = "Import finished";
	private Label m_message;

	public PageFinishImport() {
		super(PAGE_NAME);
		setTitle(PAGE_NAME);
		setImageDescriptor(ImageDescriptor.createFromImage(Resources.IMAGE_IMPORT_WIZ));
		setDescription("Press Finish to close the wizard.");
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FillLayout());
		m_message = new Label(composite, SWT.LEFT | SWT.WRAP);
		setControl(composite);
	}

	public void updateSuccessMessage() {
		// The cast requires this page to belong to a WizardImport.
		WizardData data = ((WizardImport) getWizard()).data;
		// For example: "3 item(s) added, 1 item(s) overwritten."
		m_message.setText(data.getFinalCountAdded() + " item(s) added, " + data.getFinalCountOverwrite() + " item(s) overwritten.");
	}
}
