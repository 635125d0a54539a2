/*
 * Stand-in for com.motorola.iden.lcdui.ExternalDisplay, the external (flip) display of Motorola iDEN phones.
 * No registry serves this vendor API; this declares only what the project uses.
 * It is a phone without an external display: the flip state is never set, nothing is shown on it.
 */
package com.motorola.iden.lcdui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ExternalDisplay {

	private static ExternalDisplay display;

	private ExternalDisplay() {
	}

	public static synchronized ExternalDisplay getDisplay(MIDlet midlet) {
		if (display == null) {
			display = new ExternalDisplay();
		}
		return display;
	}

	/** True while the flip is closed and the external display in use: never, without one. */
	public boolean getFlipState() {
		return false;
	}

	/** Nothing to show the alert on. */
	public void setCurrent(Alert alert, Displayable next) {
	}

	/** Nothing to bring forward. */
	public void requestDisplay() {
	}
}
