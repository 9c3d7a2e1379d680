/*
 * Puts an SWT Link inside a fill-layout composite and re-fires each click on the link as
 * SWT.Selection on the composite itself.
 */
package org.sf.pkb.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

/**
 * A text link that fires SWT.Selection when clicked.
 */
public class Hyperlink extends Composite {
	private Link m_link;

	public Hyperlink(Composite parent, int style) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		m_link = new Link(this, style);
		m_link.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// A fresh event is sent, so this composite's listeners see none of the inner
				// link's event fields.
				notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	public void setText(String text) {
		// The anchor tags make the whole text the clickable part.
		m_link.setText("<a>" + text + "</a>");
	}
}
