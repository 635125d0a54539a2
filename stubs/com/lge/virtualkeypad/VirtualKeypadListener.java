/*
 * Stand-in for com.lge.virtualkeypad.VirtualKeypadListener, the LG touch-screen keypad listener.
 * No registry serves this vendor API; this declares only what the project uses.
 */
package com.lge.virtualkeypad;

public interface VirtualKeypadListener {

	/** Called with the text typed when the user closes the keypad. */
	void virtualKeypadCompleted(String result);
}
