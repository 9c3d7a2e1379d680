package org.sf.pkb.gui.mainscreen.nav_buttons;

/**
 * One entry of the navigation history: a knowledge item or a URL.
 */
public abstract class NAVItem {
}
