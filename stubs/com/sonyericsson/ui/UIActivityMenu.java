/*
 * Stand-in for com.sonyericsson.ui.UIActivityMenu, the Sony Ericsson activity menu.
 * No registry serves this vendor API; this declares only what the project uses.
 * It is a phone without an activity menu to show: added events only get an id, nothing shows them,
 * so the user never picks one and the listener is never called.
 */
package com.sonyericsson.ui;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class UIActivityMenu {

	private static UIActivityMenu instance;

	private int nextId = 1;

	private UIActivityMenu() {
	}

	public static synchronized UIActivityMenu getInstance(MIDlet midlet) {
		if (instance == null) {
			instance = new UIActivityMenu();
		}
		return instance;
	}

	/** No event is ever picked, so the listener is not kept. */
	public void setEventListener(UIEventListener listener) {
	}

	/** Returns the id of the new event; nothing shows it. */
	public synchronized int addEvent(String title, String text, Image icon, Image importance) {
		return nextId++;
	}

	public void removeEvent(int eventId) {
	}
}
