/*
 * Shows a modal shell with a label and a progress bar while a registered ProcessThread runs. It
 * keeps the UI event loop turning until that thread ends. The thread must be registered before
 * open, because open reads its maximum and starts it. The worker reports progress through update,
 * which queues the widget changes onto the UI thread.
 */
package org.sf.pkb.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * A modal bar with the latest text of a ProcessThread. open() runs the thread and returns once it
 * has finished.
 */
public class ProgressBarDialog {
	private Shell m_parent;
	private Display m_display;
	private Control m_cover_control = null;
	private ProcessThread m_thread = null;
	private Shell m_shell;
	private Label m_label;
	private ProgressBar m_bar;

	public ProgressBarDialog(Shell parent) {
		m_parent = parent;
		m_display = parent.getDisplay();
	}

	/**
	 * The dialog sits over this control.
	 */
	public void setCoverControl(Control control) {
		m_cover_control = control;
	}

	public void registerProcessThread(ProcessThread thread) {
		m_thread = thread;
	}

	public void open() {
		m_shell = new Shell(m_parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);
		m_shell.setText("Progress");
		m_shell.setLayout(new GridLayout());
		m_label = new Label(m_shell, SWT.NONE);
		m_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		m_bar = new ProgressBar(m_shell, SWT.HORIZONTAL | SWT.SMOOTH);
		m_bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// ProcessThread.update scales its percent to this maximum: with a maximum of 100, 40
		// percent sets 40.
		m_bar.setMaximum(m_thread.m_max);
		if (m_cover_control != null && !m_cover_control.isDisposed()) {
			// Maps the cover control's bounds from its parent's coordinates to display
			// coordinates, so the shell lies exactly over that control.
			m_shell.setBounds(m_display.map(m_cover_control.getParent(), null, m_cover_control.getBounds()));
		} else {
			Rectangle parent = m_parent.getBounds();
			// Otherwise a 400x90 shell is centred on the parent. For a parent at x 0 with width
			// 1000, the shell lands at x 300.
			m_shell.setBounds(parent.x + (parent.width - 400) / 2, parent.y + (parent.height - 90) / 2, 400, 90);
		}
		m_shell.open();
		m_thread.start();
		// Dispatching keeps the UI live. sleep waits for the next event or asyncExec, and the
		// final update(null, -1) from ProcessThread.run wakes it once the thread has ended.
		while (m_thread.isAlive()) {
			if (!m_display.readAndDispatch()) {
				m_display.sleep();
			}
		}
		// Runs the updates still queued, so the last text is applied before the shell goes away.
		while (m_display.readAndDispatch()) {
		}
		m_shell.dispose();
	}

	/**
	 * A null text leaves the text as it is; a negative value only wakes the dialog's loop.
	 */
	void update(final String text, final int value) {
		m_display.asyncExec(new Runnable() {
			public void run() {
				// A queued update may run after the shell is disposed or before open has created
				// it.
				if (m_shell == null || m_shell.isDisposed()) {
					return;
				}
				if (text != null) {
					m_label.setText(text);
				}
				if (value >= 0) {
					m_bar.setSelection(value);
				}
			}
		});
	}
}
