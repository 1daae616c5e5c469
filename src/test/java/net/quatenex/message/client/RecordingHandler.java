package net.quatenex.message.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import net.quatenex.util.UUIDGenerator;

/**
 * Keeps what MessageClient hands to its handler: "ID FROM: TEXT" a message, the id of a receipt.
 */
class RecordingHandler implements MessageHandler {

	final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	final BlockingQueue<String> submitted = new LinkedBlockingQueue<String>();
	final CountDownLatch kickedOut = new CountDownLatch(1);

	public void messageReceived(byte[] uuid, String from, String msg) {
		received.add(UUIDGenerator.toHexString(uuid) + " " + from + ": " + msg);
	}

	public void messageSubmitted(byte[] uuid) {
		submitted.add(UUIDGenerator.toHexString(uuid));
	}

	public void kickedOutByServer() {
		kickedOut.countDown();
	}
}
