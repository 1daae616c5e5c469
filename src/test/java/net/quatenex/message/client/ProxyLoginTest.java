/*
 * Each proxy kind is tested with a full login and chat. assertChatThrough points the proxy
 * settings at the proxy process and logs alice in through it to the given destination host. It
 * then logs bob in directly and checks one message and its receipt. The proxy process is stopped
 * in every case, so each test starts its own. A wrong HTTP proxy password is expected to fail the
 * same way as an unreachable server.
 */
package net.quatenex.message.client;

import net.quatenex.message.proxy.HttpProxy;
import net.quatenex.message.proxy.Proxy;
import net.quatenex.message.proxy.Socks4Proxy;
import net.quatenex.message.proxy.Socks5Proxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logs in through tinyproxy, danted and microsocks, each started on loopback with its settings
 * from the test resources, in front of the stand-in message server.
 */
public class ProxyLoginTest {

	static ServerProcess server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ServerProcess.messageServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** alice logs in to host through the proxy and sends to bob, who is connected directly. */
	static void assertChatThrough(Proxy proxy, ServerProcess proxyProcess, String host) throws Exception {
		try {
			// Only loopback is used, with the port that ServerProcess picked for the proxy.
			proxy.setHost("127.0.0.1");
			proxy.setPort(proxyProcess.port);
			RecordingHandler aliceHandler = new RecordingHandler(), bobHandler = new RecordingHandler();
			MessageClient alice = new MessageClient(aliceHandler);
			// host is the destination the proxy is asked to reach, not the proxy itself.
			alice.connect(host, server.port, "alice", "alice123", proxy);
			MessageClient bob = MessageClientTest.login(bobHandler, server.port, "bob", null);
			// The message text names the proxy class, so a failure shows which kind broke.
			MessageClientTest.assertDelivered(alice, aliceHandler, "alice", bobHandler, "bob", "through " + proxy.getClass().getSimpleName());
			alice.close();
			bob.close();
		} finally {
			proxyProcess.stop();
		}
	}

	static HttpProxy httpProxy(String password) {
		HttpProxy proxy = new HttpProxy();
		// Authorization is on with a fixed user; only the password varies between tests.
		proxy.setNeedAuthorization(true);
		proxy.setUsername("proxyuser");
		proxy.setPassword(password);
		return proxy;
	}

	@Test
	public void httpProxyWithBasicAuth() throws Exception {
		assertChatThrough(httpProxy("proxypass"), ServerProcess.proxy("tinyproxy.conf", "tinyproxy", "-d", "-c", "SETTINGS"), "127.0.0.1");
	}

	@Test
	public void aWrongHttpProxyPasswordIsANetworkError() throws Exception {
		ServerProcess tinyproxy = ServerProcess.proxy("tinyproxy.conf", "tinyproxy", "-d", "-c", "SETTINGS");
		try {
			HttpProxy proxy = httpProxy("wrong");
			proxy.setHost("127.0.0.1");
			proxy.setPort(tinyproxy.port);
			// A refused proxy login surfaces as the same address-or-port error as a server that
			// cannot be reached.
			MessageClientTest.assertConnectFails(server.port, "alice123", proxy, "服务器地址或端口错误");
		} finally {
			tinyproxy.stop();
		}
	}

	@Test
	public void socks4Proxy() throws Exception {
		// SOCKS4 is given only a dotted IPv4 destination.
		assertChatThrough(new Socks4Proxy(), ServerProcess.proxy("danted.conf", "danted", "-f", "SETTINGS"), "127.0.0.1");
	}

	@Test
	public void socks5ProxyWithUserAndPassword() throws Exception {
		// The second pass gives a host name instead of an address, and each pass starts a new
		// proxy because assertChatThrough stops the one it is given.
		for (String host : new String[] { "127.0.0.1", "localhost" }) {
			Socks5Proxy proxy = new Socks5Proxy();
			proxy.setUsername("proxyuser");
			proxy.setPassword("proxypass");
			assertChatThrough(proxy, ServerProcess.proxy("microsocks.args", "microsocks"), host);
		}
	}
}
