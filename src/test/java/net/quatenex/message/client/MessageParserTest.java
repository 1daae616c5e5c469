/*
 * Checks the two ways readPackage fails, on in-memory streams: a wrong head value, and a stream
 * that ends before a head.
 */
package net.quatenex.message.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class MessageParserTest {

	/**
	 * Only dIn is set, which is enough because readPackage touches neither the socket nor the
	 * output.
	 */
	static MessageParser reading(byte[] bytes) {
		MessageParser parser = new MessageParser();
		parser.connContext.dIn = new DataInputStream(new ByteArrayInputStream(bytes));
		return parser;
	}

	@Test
	public void readPackageRefusesAHeadOtherThan1D02AndEndsWithEOF() throws IOException {
		// 28 bytes, all zero except the head value 0x1D03, so only the head check can fail.
		byte[] head = new byte[MessagePacket.Head.PK_HEAD_LENGTH];
		head[0] = 0x1D;
		head[1] = 0x03;
		try {
			reading(head).readPackage();
			fail("a head of 1d03 was read");
		} catch (EOFException e) {
			throw e;
		} catch (IOException e) {
			assertEquals("Invalid packet head: 1d03", e.getMessage());
		}
		try {
			reading(new byte[0]).readPackage();
			fail("read a packet from a closed stream");
		} catch (EOFException expected) {
		}
	}
}
