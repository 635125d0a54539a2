/*
 * Stand-in for com.lge.virtualkeypad.VirtualKeypad, the LG touch-screen keypad.
 * No registry serves this vendor API; this declares only what the project uses.
 * It is a phone without the virtual keypad: the keypad stays hidden and never completes.
 */
package com.lge.virtualkeypad;

import java.io.IOException;

public class VirtualKeypad {

	public VirtualKeypad(String title, String message, int keypadType, int returnType) {
	}

	/** The keypad is never shown, so the listener is never called. */
	public void setVirtualKeypadListener(VirtualKeypadListener listener) {
	}

	/** Would show the keypad; it stays hidden. */
	public void invokeKeypad() throws IOException {
	}

	public void destroyKeypad() {
	}
}
