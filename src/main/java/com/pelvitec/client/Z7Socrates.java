/*
 * MIDlet entry point that connects the platform lifecycle to the application controller and routes
 * screen changes made through this class to one lazily created ScreenController. The constructor
 * publishes the MIDlet and its SdccApplication in static fields so other code can reach them.
 * pauseApp and startApp cooperate through the controller's pauseRequested flag, and destroyApp
 * hands shutdown to CoreClient. sendToBackground hides the UI and sets CoreClient.inBackground.
 */
package com.pelvitec.client;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.ConnectionManager;
import unnamed.CoreClient;
import unnamed.Flags;
import unnamed.Log;
import unnamed.ScreenController;
import unnamed.SdccApplication;

public class Z7Socrates extends MIDlet {
	/**
	 * Set by the constructor; getCurrentDisplayable passes it to Display.getDisplay, so no screen
	 * call may run before the MIDlet is constructed.
	 */
	public static Z7Socrates instance = null;

	public static SdccApplication appController;

	private static ScreenController displayManager;

	public Z7Socrates() {
		instance = this;
		// instance is assigned first, so the controller is built with a fully published MIDlet
		// reference.
		appController = new SdccApplication(instance);
	}

	protected void destroyApp(boolean forceDestroy) {
		Log.info("SOC destroyApp()");

		CoreClient.shutDown(forceDestroy, true);
	}

	/**
	 * The platform calls startApp at launch and again on resume after pauseApp. The flag set in
	 * pauseApp makes a resume clear it and return early, so saveGenericInfo runs only on a start
	 * that was not preceded by a pause. Any Throwable, including errors, is logged and forces
	 * shutDown(true, false).
	 */
	protected void startApp() {
		try {
			if (((CoreClient) appController).pauseRequested) {
				((CoreClient) appController).pauseRequested = false;
				return;
			}
			appController.saveGenericInfo();
		} catch (Throwable t) {
			Log.error("SOC startApp() is shutting down due to ERROR: " + t,
					t);
			t.printStackTrace();
			CoreClient.shutDown(true, false);
		} finally {
			Log.info("SOC startApp() is exiting");
		}
	}

	protected void pauseApp() {
		Log.verbose("SOC pauseApp()");

		((CoreClient) appController).pauseRequested = true;
	}

	public static ScreenController getDisplayManager() {
		// Lazy creation: if createDisplayManager yields null because no flag is set or the class
		// could not be instantiated, the base ScreenController is used, so this never returns
		// null.
		if (displayManager == null) {
			displayManager = createDisplayManager();
			if (displayManager == null) {
				displayManager = new ScreenController();
			}
		}
		return displayManager;
	}

	// picks the screen controller implementation selected by the flags
	private static ScreenController createDisplayManager() {
		ScreenController created = null;

		// Flags are tested in the order 12, 14, 13 and the first true one decides the class. Any
		// exception leaves created null, which getDisplayManager turns into the base controller.
		try {
			if (Flags.flags[12]) {
				created = (ScreenController) Class.forName("gq")
						.newInstance();
			} else if (Flags.flags[14]) {
				created = (ScreenController) Class.forName("dj")
						.newInstance();
			} else if (Flags.flags[13]) {
				created = (ScreenController) Class.forName("gp")
						.newInstance();
			}
		}

		catch (Exception e) {
		}

		return created;

	}

	public static javax.microedition.lcdui.Displayable getCurrentDisplayable() {

		// Called only so the controller exists; the result is read from Display, not from the
		// controller.
		getDisplayManager();
		return Display.getDisplay(Z7Socrates.instance).getCurrent();
	}

	public static void setCurrentDisplayable(Displayable newScreen) {

		// The log text is built only at level 5 or above, so string work is skipped otherwise.
		if (Log.getInstance().getLogLevel() >= 5) {
			StringBuffer msg = new StringBuffer("SOC Setting current display");

			if (newScreen != null) {
				msg.append(", class: ").append(newScreen.getClass().getName())
						.append(", ").append("title: ")
						.append(newScreen.getTitle());
			} else {
				msg.append(" to null");
			}

			Log.debug(msg.toString());
		}

		getDisplayManager().showScreen(newScreen);

	}

	public static void showScreen(Displayable newScreen) {
		setCurrentDisplayable(newScreen);
	}

	/**
	 * @return whether the relay connection is up, or null when there is no connection manager yet
	 */
	public Boolean getConnectionStatus() {
		ConnectionManager sessions = CoreClient.getSessionManager();

		if (sessions == null) {
			return null;
		}
		return sessions.isConnected() ? Boolean.TRUE : Boolean.FALSE;
	}

	public static void sendToBackground() {

		// A null screen is passed straight to the controller; ActionTimerTask skips its forced
		// sends once inBackground is set.
		getDisplayManager().showScreen(null);

		CoreClient.inBackground = true;

		Log.verbose("SOC sendToBackground()");

	}

}
