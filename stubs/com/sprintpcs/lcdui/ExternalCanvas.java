/*
 * Stand-in for com.sprintpcs.lcdui.ExternalCanvas, a Sprint canvas that can be shown on a phone's
 * outer display. No registry serves this vendor API; this declares only what the project uses.
 * The phone has no outer display: it is a plain Canvas and setLCD does nothing.
 */
package com.sprintpcs.lcdui;

import javax.microedition.lcdui.Canvas;

public abstract class ExternalCanvas extends Canvas {

	/** Would pick the display the canvas is drawn on; there is only the main one. */
	public void setLCD(int lcd) {
	}
}
