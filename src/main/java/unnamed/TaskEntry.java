package unnamed;

/**
 * Item of content type 281 (voicemail/tasks); key 1074179 holds its description.
 */
public final class TaskEntry extends IntObjectMap {

	public TaskEntry() {
		super();
	}
}
