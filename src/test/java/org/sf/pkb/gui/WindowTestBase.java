package org.sf.pkb.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Widget;
import org.junit.BeforeClass;
import org.sf.pkb.TestData;
import org.sf.pkb.util.P;

/**
 * The window tests share one window, built as PKBMain builds it, on the test thread. Dialogs are
 * answered from timers that run inside their event loops.
 */
public abstract class WindowTestBase {
	protected static Display display;
	protected static Shell shell;

	@BeforeClass
	public static void openWindow() {
		TestData.init();
		if (shell == null) {
			P.BOT.setTestMode();
			display = new Display();
			shell = PKBMain.createWindow(display);
			shell.open();
			dispatch();
		}
	}

	protected static void dispatch() {
		dispatch(300);
	}

	protected static void dispatch(int millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			while (display.readAndDispatch()) {
			}
		}
	}

	/**
	 * Finds a widget by the name it is registered under; the newest one, since a closed tab's
	 * control stays behind, hidden.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Widget> T find(String name) {
		List<Widget> all = new ArrayList<Widget>();
		collect(shell, all);
		Widget found = null;
		for (Widget widget : all) {
			if (name.equals(widget.getData("org.eclipse.swtbot.widget.key"))) {
				found = widget;
			}
		}
		if (found == null) {
			throw new AssertionError("No widget " + name);
		}
		return (T) found;
	}

	protected static void collect(Widget widget, List<Widget> all) {
		all.add(widget);
		if (widget instanceof Composite) {
			for (Control child : ((Composite) widget).getChildren()) {
				collect(child, all);
			}
		}
		if (widget instanceof ToolBar) {
			all.addAll(java.util.Arrays.asList(((ToolBar) widget).getItems()));
		}
		if (widget instanceof CTabFolder) {
			all.addAll(java.util.Arrays.asList(((CTabFolder) widget).getItems()));
		}
		if (widget instanceof Shell && ((Shell) widget).getMenuBar() != null) {
			collectMenu(((Shell) widget).getMenuBar(), all);
		}
	}

	private static void collectMenu(Menu menu, List<Widget> all) {
		for (MenuItem item : menu.getItems()) {
			all.add(item);
			if (item.getMenu() != null) {
				collectMenu(item.getMenu(), all);
			}
		}
	}

	/** Finds a button, tool item, menu item, tab or label below the widget by its text. */
	protected static <T extends Widget> T findText(Widget parent, String text) {
		List<Widget> all = new ArrayList<Widget>();
		collect(parent, all);
		for (Widget widget : all) {
			try {
				if (text.equals(widget.getClass().getMethod("getText").invoke(widget))) {
					@SuppressWarnings("unchecked")
					T found = (T) widget;
					return found;
				}
			} catch (Exception ex) {
				// no text
			}
		}
		throw new AssertionError("No widget with text " + text);
	}

	protected static void click(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
		dispatch();
	}

	protected static void click(String name) {
		click(find(name));
	}

	protected static void type(String name, String text) {
		Widget widget = find(name);
		if (widget instanceof Text) {
			((Text) widget).setText(text);
		} else {
			((StyledText) widget).setText(text);
		}
	}

	protected static void key(Widget widget, int type, int keyCode, int stateMask) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.character = (char) keyCode;
		event.stateMask = stateMask;
		widget.notifyListeners(type, event);
		dispatch();
	}

	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			dispatch();
		}
	}

	protected interface Answer {
		void answer(Shell dialog);
	}

	protected static Answer press(String button) {
		return dialog -> click(findText(dialog, button));
	}

	protected static List<String> answering(Runnable action, String... buttons) {
		Answer[] answers = new Answer[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			answers[i] = press(buttons[i]);
		}
		return answering(action, answers);
	}

	/**
	 * Runs the action and answers the dialogs it opens, in order; gives the texts of the labels
	 * each dialog showed.
	 */
	protected static List<String> answering(Runnable action, Answer... answers) {
		final List<String> messages = new ArrayList<String>();
		Runnable answer = new Runnable() {
			int tries = 0;

			public void run() {
				for (Shell dialog : display.getShells()) {
					if (dialog != shell && dialog.isVisible() && messages.size() < answers.length) {
						List<Widget> all = new ArrayList<Widget>();
						collect(dialog, all);
						StringBuilder text = new StringBuilder();
						for (Widget widget : all) {
							if (widget instanceof Label) {
								text.append(((Label) widget).getText());
							}
						}
						messages.add(text.toString());
						answers[messages.size() - 1].answer(dialog);
						break;
					}
				}
				if (messages.size() < answers.length && tries++ < 200) {
					display.timerExec(50, this);
				}
			}
		};
		display.timerExec(50, answer);
		action.run();
		dispatch();
		display.timerExec(-1, answer);
		return messages;
	}
}
