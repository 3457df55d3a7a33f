package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * The host's sms:// handler in the tests, found by name by MicroEmulator's Connector. Each send takes
 * the next letter of sends: 's' is sent, anything else (or none left) fails with an I/O error.
 */
public class Connection implements ClosedConnection, MessageConnection {
	public static String sends = "";

	public javax.microedition.io.Connection open(String name) {
		// Every open hands back this same object.
		return this;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			// The address and the text are dropped; only the order of the sends matters.
			public void setAddress(String address) {}

			public void setPayloadText(String data) {}
		};
	}

	public synchronized void send(Message msg) throws IOException {
		// An empty sends counts as a failure.
		char c = sends.isEmpty() ? 'f' : sends.charAt(0);
		sends = sends.isEmpty() ? "" : sends.substring(1);
		if (c != 's') throw new IOException("not sent");
	}

	public void close() {}
}
