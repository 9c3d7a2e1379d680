package org.sf.pkb.gui;

/**
 * Work that runs off the UI thread while its ProgressBarDialog shows how far it got.
 */
public abstract class ProcessThread extends Thread {
	protected int m_max;
	protected ProgressBarDialog m_dialog;
	/** Set by a process that reached its end without a failure. */
	protected boolean m_done = false;

	public ProcessThread(int max, ProgressBarDialog dialog) {
		m_max = max;
		m_dialog = dialog;
	}

	public abstract void process();

	public boolean isDone() {
		return m_done;
	}

	public void run() {
		try {
			process();
		} finally {
			m_dialog.update(null, -1);
		}
	}

	/**
	 * Shows the text and the percentage on the dialog; callable from any thread.
	 */
	public void update(String text, int percent) {
		m_dialog.update(text, percent * m_max / 100);
	}
}
