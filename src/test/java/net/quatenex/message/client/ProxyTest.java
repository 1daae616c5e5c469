package net.quatenex.message.client;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ProxyTest {

	@Test
	public void textToNumericFormatIPGivesTheFourBytes() {
		assertArrayEquals(new byte[] { 0x7f, 0, 0, 1 }, Proxy.textToNumericFormatIP("127.0.0.1"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void textToNumericFormatIPRefusesThreeParts() {
		Proxy.textToNumericFormatIP("127.0.1");
	}
}
