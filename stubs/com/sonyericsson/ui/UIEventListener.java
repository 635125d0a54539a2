/*
 * Stand-in for com.sonyericsson.ui.UIEventListener, the Sony Ericsson activity menu listener.
 * No registry serves this vendor API; this declares only what the project uses.
 */
package com.sonyericsson.ui;

public interface UIEventListener {

	/** Called with the id of the activity menu event the user picked. */
	void eventAction(int eventId);
}
