/*
 * Stand-in for javax.wireless.messaging.BinaryMessage of JSR-120 (Wireless Messaging API).
 * No registry serves the WMA API; this declares only what the project uses.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {

	byte[] getPayloadData();

	void setPayloadData(byte[] data);
}
