/*
 * Stand-in for the phone's SMS network, behind the JSR-120 "sms://" connections of
 * org.microemu.cldc.sms.Connection (MicroEmulator has no WMA and no registry serves one).
 * It keeps every message the application sends, for a test or the replacement relay server to read,
 * and delivers messages to the server-mode connections ("sms://:port") the application has open.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

public final class SmsRegistry {

	/** A message the application sent. */
	public static final class SentMessage {

		/** The destination as the application gave it, e.g. "sms://+34600000000" or "sms://+34600000000:5000". */
		public final String address;

		/** The text of a text message, null for a binary message. */
		public final String text;

		/** The payload of a binary message, null for a text message. */
		public final byte[] data;

		SentMessage(String address, String text, byte[] data) {
			this.address = address;
			this.text = text;
			this.data = data;
		}

		public String toString() {
			return address + " " + (text != null ? text : (data != null ? data.length + " bytes" : "(empty)"));
		}
	}

	private static final List<SentMessage> sent = new ArrayList<SentMessage>();

	/** The open server-mode connections by port. */
	private static final Map<Integer, Connection> servers = new HashMap<Integer, Connection>();

	private SmsRegistry() {
	}

	/** The messages sent so far, oldest first. */
	public static synchronized List<SentMessage> getSent() {
		return new ArrayList<SentMessage>(sent);
	}

	public static synchronized void clearSent() {
		sent.clear();
	}

	/**
	 * Delivers a text message from sender (a phone number such as "+34600000000") to the connection
	 * the application has open on "sms://:port". Returns false when no such connection is open.
	 */
	public static boolean deliverText(int port, String sender, String text) {
		MessageImpl.Text msg = new MessageImpl.Text("sms://" + sender);
		msg.setPayloadText(text);
		return deliver(port, msg);
	}

	/** As deliverText, with a binary message. */
	public static boolean deliverBinary(int port, String sender, byte[] data) {
		MessageImpl.Binary msg = new MessageImpl.Binary("sms://" + sender);
		msg.setPayloadData(data.clone());
		return deliver(port, msg);
	}

	private static boolean deliver(int port, Message msg) {
		Connection conn;
		synchronized (SmsRegistry.class) {
			conn = servers.get(Integer.valueOf(port));
		}
		if (conn == null) {
			return false;
		}
		conn.deliver(msg);
		return true;
	}

	static synchronized void recordSent(Message msg) {
		if (msg instanceof TextMessage) {
			sent.add(new SentMessage(msg.getAddress(), ((TextMessage) msg).getPayloadText(), null));
		} else {
			byte[] data = ((BinaryMessage) msg).getPayloadData();
			sent.add(new SentMessage(msg.getAddress(), null, data == null ? null : data.clone()));
		}
	}

	static synchronized void openServer(int port, Connection conn) throws IOException {
		Integer key = Integer.valueOf(port);
		if (servers.containsKey(key)) {
			throw new IOException("SMS port " + port + " is already in use");
		}
		servers.put(key, conn);
	}

	static synchronized void closeServer(int port, Connection conn) {
		Integer key = Integer.valueOf(port);
		if (servers.get(key) == conn) {
			servers.remove(key);
		}
	}
}
