/*
 * Checks the size limit of MsgClient.sendMsg. Each '中' is 2 GBK bytes, so 15346 of them make 30692
 * bytes, which is accepted with a 16-byte id and one queued message. One more "a" makes 30693
 * bytes, which is refused without adding to the queue.
 */
package net.quatenex.message.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class MsgClientTest {

	@Test
	public void sendMsgRefusesAMessageOver30692GbkBytes() {
		MsgClient client = new MsgClient();
		char[] text = new char[15346];
		Arrays.fill(text, '中');
		assertEquals(16, client.sendMsg("bob", new String(text)).length);
		assertEquals(1, client.getSendingMsgSize());
		try {
			client.sendMsg("bob", new String(text) + "a");
			fail("a message of 30693 GBK bytes was taken");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(1, client.getSendingMsgSize());
	}
}
