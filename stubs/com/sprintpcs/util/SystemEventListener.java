/*
 * Stand-in for com.sprintpcs.util.SystemEventListener, the Sprint system state listener.
 * No registry serves this vendor API; this declares only what the project uses.
 */
package com.sprintpcs.util;

public interface SystemEventListener {

	/** Called when the system state name changes to value. */
	void systemEvent(String name, String value);
}
