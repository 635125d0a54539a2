/*
 * Steps the user through first-run setup as a numbered stage machine. runStage shows the screen
 * for the current stage, commandAction reacts to commands on that screen, and advance and goBack
 * pick the next stage. Host, port and phone start from configured defaults, are overridden by
 * values saved in CoreClient generic info slots 8, 9 and 5, and are written back there by
 * saveSettings. advance checks the MIDlet permissions, the configured host and port and the
 * provisioning flag before it either starts phone validation or reaches stage 99, which fetches
 * connectors behind a progress dialog. onChange and onDialogCommand move the stage on when those
 * background tasks finish or are cancelled.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Class to walk a user through a first-time configuration, making
 * sure all relevant permissions, connections details and provisioning
 * occur.
 */
public final class ProvisioningWizard implements Attachable, ChangeListener, CommandListener {
	/**
	 * Stages 0, 1 and 2 show text pages, 3 the host and port form, 5 the phone form, 6 the verify
	 * page, 7 an exit-only page and 99 the connector fetch; 4 shows nothing.
	 */
	public int stage;
	
	private ConfigFormScreen currentForm;
	private TextViewer wizardScreen;
	private String host = "";
	private int port = 0;
	private String phone = "";
	
	// defaults picked up from config
	private String configuredHost = null;
	/**
	 * -1 means there is no usable default; together with configuredHost it decides whether the
	 * host form can be skipped.
	 */
	private int configuredPort = -1;

	private TimerTask timeoutTask = null;
	private Object lock = new Object();
	
	/**
	 * Chooses which validation switch advance consults; setStage sets it.
	 */
	private boolean smsRequested = false;
	
	/**
	 * Each field takes the saved generic info first, then the configured default, then empty or 0;
	 * a saved port that is not numeric makes Integer.parseInt throw.
	 */
	public ProvisioningWizard() {
		configuredHost = Config.defaultHost;
		if (configuredHost != null)
			host = configuredHost;
		configuredPort = StringUtils.parseIntOrMinusOne(Config.defaultPort);
		// Only a positive default replaces the initial port of 0.
		if (configuredPort > 0) {
			port = configuredPort;
		}
		phone = (String) CoreClient.getInstance().getGenericInfo(5);
		if (phone == null)
			phone = "";
		
		// See if any of the values have been set previously.
		String host = (String)CoreClient.getInstance().getGenericInfo(8);
		String port = (String)CoreClient.getInstance().getGenericInfo(9);
		if(host !=null && host.length()>0){
			this.host = host;
		} 
		
		if(port != null && port.length() >0){
			this.port = Integer.parseInt(port);
		}
		
		// Writes the merged values back at once, so the slots hold them before any form is shown.
		saveSettings();
	}

	/**
	 * Stage 7 replaces the result only when stage 3 was requested, SMS was requested and advance
	 * left the stage at 3, which happens on the path that starts validation.
	 */
	public final void setStage(int stage, boolean smsRequested) {
		this.smsRequested = smsRequested;
	    this.stage = stage;
	    advance();
	    if (this.smsRequested && this.stage == 3 && this.stage == stage) {
            this.stage = 7;
	        runStage();
        }
	}
	
	/**
	 * Each stage builds a fresh screen and makes it current; stages 3 and 5 store theirs in
	 * currentForm, which commandAction reads back.
	 */
	private void runStage() {
		Log.info("Running prov wiz at stage:" + stage);
		
		switch (stage) {
			case 0:
				wizardScreen = new TextViewer(false);
				showMessage(Strings.welcomeText, Commands.ok, Commands.quit);
				break;
			case 1:
				wizardScreen = new TextViewer(false);
				showMessage(Strings.startText, Commands.next, Commands.cancel);
				break;
			case 2:
				wizardScreen = new TextViewer(false);
				showMessage(Strings.permissionsText, Commands.next, Commands.exit);
				break;
			case 3:
				// show form to get host/port
				Hashtable cfgData = new Hashtable();
				cfgData.put("host",host == null? "":host);
				cfgData.put("port",new Integer(port));
				
				currentForm = new ConfigFormScreen(this, cfgData);
				currentForm.setCommandListener(this);
				Z7Socrates.setCurrentDisplayable(currentForm);
				break;
			case 4:
				break;
			case 5:
				Hashtable data = new Hashtable();
				data.put("phone",phone);
				data.put("editable",DateUtil.toBoolean(true));
				currentForm = new ConfigFormScreen(this, data);
				currentForm.setProgress(3,1);
				currentForm.setCommandListener(this);
				Z7Socrates.setCurrentDisplayable(currentForm);
				break;
			case 6:
				synchronized (lock) {
				}
				wizardScreen = new TextViewer(false);
				showMessage(Strings.verifyText, Commands.exit, Commands.verify);
				break;
			case 99:
				CommandCanvas.clearDialogs();
				// The task is submitted first, so its key can be handed to the progress dialog.
				int taskKey = TaskScheduler.submitGetConnectors();
				InfoDialog infoDialog = new InfoDialog(Strings.progressTitle, 256, taskKey);
				infoDialog.setListener(this);
				CommandCanvas.pushDialog(infoDialog);
				break;
			case 7:
				wizardScreen = new TextViewer(false);
				showMessage("", Commands.exit, null);
				break;
			default:
				break;
		}	
	}
	
	/**
	 * The title is the brand image when UiUtils has one, else the wizard title text; c2 may be
	 * null for a page with a single command.
	 */
	private void showMessage(String s, Command c1, Command c2) {
		// Use the brand image as title when there is one.
        if (UiUtils.getBrandImage() == null) {
            wizardScreen.setTitle(Strings.wizardTitle);
        } else {
            wizardScreen.setTitleImage(UiUtils.getBrandImage());
        }
        wizardScreen.setText(s, false);
        wizardScreen.addCommand(c1);
        if (c2 != null)
        wizardScreen.addCommand(c2);
        wizardScreen.setCommandListener(this);
	    Z7Socrates.setCurrentDisplayable(wizardScreen);
	}
	
    /**
     * Collects the characters at the positions DateUtil.indexOfDigit reports, searching again just
     * past each one until it returns -1. The result becomes empty when its length falls outside
     * Strings.minPhoneLength to maxPhoneLength or when it contains the run 123456789.
     */
    public static String normalizePhone(String rawPhone) {
		StringBuffer phone = new StringBuffer();
		for (int i = 0; (i = DateUtil.indexOfDigit(rawPhone, i)) != -1; i++) {
			char c = rawPhone.charAt(i);
			phone.append(c);
		}
		String p = phone.toString();
		if (p.length() < Strings.minPhoneLength || p.length() > Strings.maxPhoneLength || p.indexOf("123456789") >= 0) {
			p = "";
		}
		return p;
	}
	
    /**
     * Dispatches on the current stage, not on the displayable passed in.
     */
    public final void commandAction(Command c, Displayable disp) {
    	switch (stage) {
			case 0:
				if (c == Commands.ok || c == Commands.accept ) {
					advance();
					break;
				}
				if (c == Commands.cancel || c == Commands.quit) {
					CoreClient.shutDown(false, false);
					break;
				}
				break;
			case 1:
				if (c == Commands.next) {
					advance();
				} else {
					CoreClient.shutDown(false, false);
				}
				break;
			case 2:
				if (c == Commands.next) {
					advance();
					break;
				}
				if (c == Commands.exit ) {
					CoreClient.shutDown(false, false);
					break;
				}
				break;
				
			case 3:
				// The form is read before the command is checked, so host and port keep the typed
				// values even when going back; a negative parse result keeps the old port.
				host = currentForm.getElementOffset(1);
				int enteredPort = StringUtils.parseIntOrMinusOne(currentForm.getElementOffset(2));
				if (enteredPort >= 0)
					port = enteredPort;

				if (c == Commands.next) {
					currentForm = null;
					saveSettings();
					advance();
					break;
				}
				
				// Any command other than next goes back.
				goBack();
				break;
				
			case 5:
				if (c == Commands.next) {
					// An empty normalized number keeps the stage at 5 with an error dialog, and
					// the phone field is left empty without being saved.
					phone = normalizePhone(currentForm.getElementOffset(2));
					if (phone.length() == 0) {
						// indicate error - bad phone number
						CommandCanvas.showInfoDialog(Strings.invalidPhoneText);
						break;
					}
					// special number returns to the host/port form
					if (phone.equals("73836")) {
						stage = 3;
						runStage();
						break;
					}
					Log.info("PHONE:" + phone);
					// Save the new phone number and move on.
					saveSettings();
					advance();
					break;
				}
				// Any command other than next on the phone form shuts down.
				CoreClient.shutDown(false, false);
				break;
			case 6:
				if (c == Commands.exit) {
					CoreClient.shutDown(false, false);
					break;
				}
				if (c == Commands.verify) {
					// With the provisioning flag set, verify reopens the phone form instead of
					// validating.
					if (needsPermissions()) {
						stage = 5;
						runStage();
					}
					else
						requestValidation(phone, this);
				}
				break;
			case 7:
				if (c == Commands.exit) {
					CoreClient.shutDown(false, false);
					break;
				}
				break;
			case 99:
				if (c == Commands.exit) {
					CoreClient.shutDown(false, false);
					break;
				}
				break;
			default:
				break;
    	}
    }
    
    /**
     * The port is stored as decimal text, which the constructor parses back.
     */
    private void saveSettings() {
		CoreClient.getInstance().setGenericInfo(8, host);
		CoreClient.getInstance().setGenericInfo(9, Integer.toString(port));
		CoreClient.getInstance().setGenericInfo(5, phone);
    }
    
	/**
	 * Moves to the next stage that needs user input, or starts validation
	 * when nothing else is missing.
	 */
	private void advance() {
		// Cases fall through on purpose, in order: the permission check, the host check, then the
		// provisioning-flag check. Leaving the switch by break leads to the validation decision
		// below.
		switch (stage) {
			case -1:
			case 0:
			case 1: {
				// Walks the comma-separated MIDlet-Permissions attribute, which must be present.
				// The first permission whose checkPermission level is below 1 (0 denied, -1
				// unknown) shows the permissions page. Example: with "a,b", a is read from [0,1)
				// and b from index 2 to the end.
				String permissions = CoreClient.getInstance().getAppProperty("MIDlet-Permissions");				
				int i = 0;
				int k = 0;
				boolean needsPermissions = true;
				while (i < permissions.length()) {
					k = permissions.indexOf(',', i);
					if (k < 0)
						k = permissions.length();

					String nextPerm  = permissions.substring(i, k);
					int nextLevel = ((MIDlet) Z7Socrates.instance).checkPermission(nextPerm);
					if (nextLevel < 1) {
						needsPermissions = false;
						break;
					}
					i = k + 1;
				}
				boolean noPermsReqd = needsPermissions;
				if (!noPermsReqd) {
				    stage = 2;
					runStage();
					return;
				}
			}
				// Fall through to the host check.
			case 2:
				// Without both a configured host and port, the form is shown; otherwise the
				// defaults overwrite any saved values and the form is skipped.
				if (configuredHost == null || configuredPort == -1) {
					stage = 3;
					runStage();
					return;
				}
				host = configuredHost;
				port = configuredPort;
				// Fall through to the number collection test.
			case 3:
			case 4:
				if (needsPermissions()) {
					stage = 5;
					runStage();
					return;
				}
				break;
			// From the phone form, control goes straight to the validation decision.
			case 5:
				break;
			case 6:
			case 99:
				stage = 99;
				runStage();
				return;
			// Any other stage, 7 included, is simply shown again.
			default:
				runStage();
				return;
		}
		
		Boolean validated;
		// Validation starts only if the client can validate and at least one of these holds: slot
		// 22 is null or false, or a Strings switch asks for validation in the current SMS mode, or
		// the client reports that validation is required. Otherwise stage 99 follows;
		// requestValidation leaves the stage unchanged.
		if (CoreClient.getInstance().isValidationAvailable()
				&& ((validated = (Boolean) CoreClient.getInstance().getGenericInfo(22)) == null
				|| !validated.booleanValue()
				|| Strings.validateWithoutSms == 1 && !smsRequested
				|| Strings.validateWithSms == 1 && smsRequested
				|| Strings.validateWhenRequired == 1 && CoreClient.getInstance().isValidationRequired())) {
			requestValidation(phone, this);
			return;
		}
		stage = 99;
		runStage();
	}
	
	/**
	 * Stages 6 and 99 fall into case 5 unless the provisioning flag is set. Case 5 returns to the
	 * welcome page when defaults cover host and port, else to the host form. The resulting stage
	 * is always rendered.
	 */
	private void goBack() {
		switch(stage) {
		case 1:
			stage = 0;
			break;
		case 3:
		case 4:
			// back from config screen to initial screen
			stage = 0;
			break;
		case 6:
		case 99:
			if (needsPermissions()) {
				stage = 5;
				break;
			}
		case 5:
			if (configuredHost != null && configuredPort != -1) {
				stage = 0;
			} else {
				// back from number entry to config screen
				stage = 3;
			}
			break;
		default:
			break;
		}
		runStage();
	}
	
	/**
	 * Reads only Config.provisioningFlag; it is true only for the exact lowercase string "true".
	 */
	private static boolean needsPermissions() {
		String familyMode = Config.provisioningFlag;
		if (familyMode != null && "true".equals(familyMode)) {
			return true;
		}
		return false;
	}
	
	/**
	 * The dialog type is 256 when Strings.validationMethod equals "sms" ignoring case, else 128.
	 */
	public static void requestValidation(String phone, ChangeListener changeListener) {
		int taskKey = TaskScheduler.submitMsisdnValidation(phone, new MsisdnValidator2(), changeListener);
		String method = Strings.validationMethod;
		InfoDialog infoDialog = new InfoDialog(Strings.validationTitle, 
				method != null && "sms".equals(method.toLowerCase()) ? 256 : 128, 
				taskKey);
		CommandCanvas.pushDialog(infoDialog);	
	}

	/**
	 * At stage 6, a type-32 task goes straight to stage 99 after a session reset. Elsewhere,
	 * errors, and type-32 results when verifyMsisdn is not 1, go to 99 and reset the session
	 * except on CANCELLED. A successful type-32 result shows the verify page, and any other
	 * successful task goes back.
	 */
	public final void onChange(Task task, Result result) {
		Log.info("[ProvisioningWizard] taskFinished " + task);
		if (stage == 6 && task.getType() == 32) {
			// identified again from the verify page: on to the connectors, as after the other outcomes
			CoreClient.getSessionManager().reset();
			stage = 99;
			runStage();
			return;
		}
		// && binds tighter than ||, so this reads as error OR (type 32 AND verifyMsisdn != 1).
		if (Result.isError(result) || task.getType() == 32 && Strings.verifyMsisdn != 1) {
			if (!result.equals(Result.CANCELLED)) {
				CoreClient.getSessionManager().reset();
			}
			stage = 99;
			runStage();
		} else if (task.getType() == 32) {
			CommandCanvas.clearDialogs();
			// the validation's half-open connection is closed, so the verify page can connect again
			CoreClient.getSessionManager().reset();
			stage = 6;
			runStage();
		} else {
			goBack();
		}
	}

	/**
	 * Only cancel on the dialog titled Strings.progressTitle acts: it takes the owner task when
	 * the id is non-zero, removes the dialog and goes back.
	 */
	public final void onDialogCommand(final Command c, final InfoDialog dialog) {
		if (c == Commands.cancel && dialog.title != null && dialog.title.equals(Strings.progressTitle)) {
			if (dialog.getOwnerId() != 0) {
				TaskScheduler.takeTaskById(dialog.getOwnerId());
			}
			CommandCanvas.removeDialog(dialog);
			goBack();
		}
	}
}
