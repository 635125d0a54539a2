package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Answers a meeting invitation shown in a message viewer: stores the meeting
 * in the account's calendar with the answer (3 accepted, 5 tentative,
 * 4 declined or removed), which the calendar sync carries to the server.
 * Runs on its own thread.
 */
final class ActionRunnable implements Runnable {

	private final MessageViewer viewer;
	private final Command command;
	private final int entryType;

	ActionRunnable(MessageViewer viewer, Command command, int entryType) {
		this.viewer = viewer;
		this.command = command;
		this.entryType = entryType;
	}

	public void run() {
		Log.info("MV answering meeting with " + this.command.getLabel() + " (" + this.entryType + ")");

		CalendarStore calendar = (CalendarStore) this.viewer.account.getDataStore().getDataStore(257);
		boolean[] olderThanStored = new boolean[1];
		Result result = calendar.processMeetingRequest(this.viewer.message.getMap(1054745), this.entryType,
				olderThanStored);

		if (!Result.isSuccess(result)) {
			Log.error("MV meeting answer failed: " + result);
			return;
		}

		// the invitation is answered
		this.viewer.removeCommand(Commands.accept);
		this.viewer.removeCommand(Commands.tentative);
		this.viewer.removeCommand(Commands.decline);
		this.viewer.removeCommand(Commands.removeFromCalendar);
		UiBridge.refresh();
	}
}
