/*
 * Tests the client's proxy helpers without a real proxy: parsing dotted IPv4 text into four bytes,
 * and an HTTP handshake against a local socket that plays the proxy.
 */
package net.quatenex.message.client;

import static org.junit.Assert.assertArrayEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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

	@Test(timeout = 10000)
	public void anHttp11ReplyWithAnotherReasonOpensTheTunnel() throws Exception {
		// The client socket connects before accept is called, which the backlog of one allows.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), proxy.getLocalPort());
				Socket accepted = proxy.accept()) {
			// The reply is written before the client sends its request, so it waits in the socket
			// buffer for the handshake to read.
			accepted.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
			// A read that waits longer than 2 s throws instead of hanging the test.
			client.setSoTimeout(2000);
			ConnContext conn = new ConnContext();
			conn.dOut = new DataOutputStream(client.getOutputStream());
			conn.dIn = new DataInputStream(client.getInputStream());
			// The test passes if this returns without an exception.
			new Proxy.Http(conn).connect(false, null, null, "127.0.0.1", 9000);
		}
	}
}
