/*
 * Stand-in for com.motorola.iden.lcdui.ExternalDisplayCanvas, a canvas for the external (flip) display
 * of Motorola iDEN phones. No registry serves this vendor API; this declares only what the project uses.
 * It is a plain Canvas: the phone has no external display (see ExternalDisplay) to show it on.
 */
package com.motorola.iden.lcdui;

import javax.microedition.lcdui.Canvas;

public abstract class ExternalDisplayCanvas extends Canvas {
}
