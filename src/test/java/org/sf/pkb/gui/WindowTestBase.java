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
	 * Finds a widget, in any window, by the name it is registered under; the newest one, since a
	 * closed tab's control stays behind, hidden.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Widget> T find(String name) {
		List<Widget> all = new ArrayList<Widget>();
		for (Shell each : display.getShells()) {
			collect(each, all);
		}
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

	/** The widgets of a kind below the widget, in tree order. */
	@SuppressWarnings("unchecked")
	protected static <T extends Widget> List<T> all(Widget parent, Class<T> kind) {
		List<Widget> all = new ArrayList<Widget>();
		collect(parent, all);
		return (List<T>) all.stream().filter(kind::isInstance).toList();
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

	/** Thrown by an answer when the newest dialog is not the one it is for (yet). */
	static class NotYet extends RuntimeException {
		NotYet(String message) {
			super(message);
		}
	}

	protected static Answer press(String button) {
		return dialog -> {
			Widget found;
			try {
				found = findText(dialog, button);
			} catch (AssertionError ex) {
				throw new NotYet(button);
			}
			click(found);
		};
	}

	protected static List<String> answering(Runnable action, String... buttons) {
		Answer[] answers = new Answer[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			answers[i] = press(buttons[i]);
		}
		return answering(action, answers);
	}

	/**
	 * Runs the action and answers the dialogs it opens, in order, always the newest one; gives the
	 * texts of the labels each dialog showed. An answer that fails, or a dialog that does not come,
	 * closes the dialogs and fails the test.
	 */
	protected static List<String> answering(Runnable action, Answer... answers) {
		final List<String> messages = new ArrayList<String>();
		final List<Throwable> failures = new ArrayList<Throwable>();
		Runnable answer = new Runnable() {
			int tries = 0;

			public void run() {
				Shell dialog = null;
				for (Shell each : display.getShells()) {
					if (each != shell && each.isVisible()) {
						dialog = each;
					}
				}
				if (dialog != null && messages.size() < answers.length) {
					StringBuilder text = new StringBuilder();
					for (Label label : WindowTestBase.<Label>all(dialog, Label.class)) {
						text.append(label.getText());
					}
					try {
						answers[messages.size()].answer(dialog);
						messages.add(text.toString());
					} catch (NotYet ex) {
						// a progress dialog, or not the dialog this answer is for yet
					} catch (Throwable ex) {
						failures.add(ex);
					}
				}
				if (failures.isEmpty() && messages.size() < answers.length && tries++ < 300) {
					display.timerExec(50, this);
				} else if (messages.size() < answers.length) {
					failures.add(new AssertionError("Dialog " + (messages.size() + 1) + " not answered"));
					for (Shell each : display.getShells()) {
						if (each != shell) {
							each.dispose();
						}
					}
				}
			}
		};
		display.timerExec(50, answer);
		try {
			action.run();
			dispatch();
		} finally {
			display.timerExec(-1, answer);
			if (!failures.isEmpty()) {
				throw new AssertionError(failures.get(0));
			}
		}
		return messages;
	}
}
