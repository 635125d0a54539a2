/*
 * Stand-in for javax.wireless.messaging.TextMessage of JSR-120 (Wireless Messaging API).
 * No registry serves the WMA API; this declares only what the project uses.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	String getPayloadText();

	void setPayloadText(String text);
}
