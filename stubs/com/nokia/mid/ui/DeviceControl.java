/*
 * Stand-in for com.nokia.mid.ui.DeviceControl of the Nokia UI API.
 * No registry serves this vendor API; this declares only what the project uses.
 * The phone has no Nokia light control: setLights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	private DeviceControl() {
	}

	public static void setLights(int num, int level) {
	}
}
