package unnamed;

/**
 * Asks for the pending changes of one content to be sent (task type 6 of the scheduler)
 * and is told how the sending went.
 */
public interface ResponseHandler {

	ShortHolder getContentId();

	void handleSuccess(int accountId);

	void handleFailure();

}
