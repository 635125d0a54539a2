/*
 * Stand-in for the message objects of a JSR-120 (Wireless Messaging API) implementation:
 * the text and binary SMS that org.microemu.cldc.sms.Connection creates and delivers.
 * MicroEmulator has no WMA and no registry serves one.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

abstract class MessageImpl implements Message {

	private String address;

	MessageImpl(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	static final class Text extends MessageImpl implements TextMessage {

		private String text;

		Text(String address) {
			super(address);
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}

	static final class Binary extends MessageImpl implements BinaryMessage {

		private byte[] data;

		Binary(String address) {
			super(address);
		}

		public byte[] getPayloadData() {
			return data;
		}

		public void setPayloadData(byte[] data) {
			this.data = data;
		}
	}
}
