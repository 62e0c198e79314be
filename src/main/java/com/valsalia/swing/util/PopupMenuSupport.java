package com.valsalia.swing.util;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Shows a pop-up menu over a component when the platform's pop-up trigger is pressed on it.
 */
public class PopupMenuSupport {
	private PopupMenuSupport() {
	}

	public static void attachPopup(JComponent component, JPopupMenu popup) {
		component.setComponentPopupMenu(popup);
	}
}
