package unnamed;

/**
 * Listener of a SyncMapStore: told when one of its sync map items is added (0), removed (1) or updated (2).
 */
public interface ViewListener {

	void onChange(int accountId, PendingChange item, int event);

}
