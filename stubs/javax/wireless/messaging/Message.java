/*
 * Stand-in for javax.wireless.messaging.Message of JSR-120 (Wireless Messaging API).
 * No registry serves the WMA API; this declares only what the project uses.
 * Served by org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {

	/** The address of the message: the destination when sending, the sender when received. */
	String getAddress();

	void setAddress(String address);
}
