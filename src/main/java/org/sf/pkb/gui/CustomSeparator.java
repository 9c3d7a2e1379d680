package org.sf.pkb.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A thin horizontal line, 2 pixels high: a shadow line over a highlight line. The style is
 * accepted for the callers' SWT.HORIZONTAL | SWT.SHADOW_IN but not passed on, since on a Canvas
 * SWT.HORIZONTAL means SWT.H_SCROLL.
 */
public class CustomSeparator extends Canvas {
	private static final int HEIGHT = 2;

	public CustomSeparator(Composite parent, int style) {
		super(parent, SWT.NO_FOCUS);
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				Rectangle r = getClientArea();
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
				e.gc.drawLine(r.x, r.y, r.x + r.width - 1, r.y);
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
				e.gc.drawLine(r.x, r.y + 1, r.x + r.width - 1, r.y + 1);
			}
		});
	}

	public Point computeSize(int wHint, int hHint, boolean changed) {
		checkWidget();
		return new Point(wHint == SWT.DEFAULT ? 1 : wHint, hHint == SWT.DEFAULT ? HEIGHT : hHint);
	}
}
