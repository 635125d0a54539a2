/*
 * Stand-in for javax.wireless.messaging.MessageListener of JSR-120 (Wireless Messaging API).
 * No registry serves the WMA API; this declares only what the project uses.
 */
package javax.wireless.messaging;

public interface MessageListener {

	/** Called when a message has arrived on the connection; the message is then read with receive(). */
	void notifyIncomingMessage(MessageConnection conn);
}
