/*
 * Stand-in for com.sprintpcs.util.System, the Sprint system state queries.
 * No registry serves this vendor API; this declares only what the project uses.
 * The phone has no flip or slide: its form factor ("sprint.device.formfactor") is always "OPEN",
 * so no state ever changes and listeners are never called.
 */
package com.sprintpcs.util;

public final class System {

	private System() {
	}

	/** No state ever changes, so the listener is not kept. */
	public static void addSystemListener(SystemEventListener listener) {
	}

	/** The value of a system state; null for a state this phone does not have. */
	public static String getSystemState(String name) {
		if ("sprint.device.formfactor".equals(name)) {
			return "OPEN";
		}
		return null;
	}
}
