/*
 * Runs MessageClient end to end against stubs/MessageServer.java in a child process. One server is
 * shared by the class, and tests whose line counts must start from zero get a fresh server of
 * their own. The server prints a line for each packet it receives, so waitForLines shows what each
 * client sent, while RecordingHandler queues what each client was handed. The tests cover login
 * errors, kick-out by a second login, the heartbeat of an idle client and logging in again after a
 * server restart. Most waits are timed, so a test fails rather than hangs.
 */
package net.quatenex.message.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.quatenex.message.proxy.Proxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessageClientTest {

	static ServerProcess server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ServerProcess.messageServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Each test user's password is its name followed by "123"; a null proxy connects directly.
	 */
	static MessageClient login(RecordingHandler handler, int port, String user, Proxy proxy) throws MessageException {
		MessageClient client = new MessageClient(handler);
		client.connect("127.0.0.1", port, user, user + "123", proxy);
		return client;
	}

	/** Sends a message from one client and checks that the other gets it and its receipt comes back. */
	static void assertDelivered(MessageClient sender, RecordingHandler senderHandler, String from,
			RecordingHandler recipientHandler, String to, String text) throws InterruptedException {
		sender.sendMessage(to, text);
		String received = recipientHandler.received.poll(20, SECONDS);
		assertTrue("not received: " + text, received != null && received.endsWith(" " + from + ": " + text));
		// A 16-byte id prints as 32 hex digits, so the first 32 characters of the received line
		// are the id that the sender's receipt must match.
		assertEquals(received.substring(0, 32), senderHandler.submitted.poll(20, SECONDS));
	}

	/** Where each client's sending and receiving thread is, for a failure's message. */
	static String workerThreads() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = e.getValue();
			// Only threads whose names end in "Worker" are listed, with at most their top four
			// frames.
			if (e.getKey().getName().endsWith("Worker"))
				sb.append("\n").append(e.getKey().getName()).append(' ').append(e.getKey().getState()).append(' ')
						.append(Arrays.toString(Arrays.copyOf(stack, Math.min(stack.length, 4))));
		}
		return sb.toString();
	}

	@Test
	public void aliceSendsTwoMessagesToBob() throws Exception {
		RecordingHandler aliceHandler = new RecordingHandler(), bobHandler = new RecordingHandler();
		MessageClient alice = login(aliceHandler, server.port, "alice", null);
		MessageClient bob = login(bobHandler, server.port, "bob", null);
		assertDelivered(alice, aliceHandler, "alice", bobHandler, "bob", "hello bob");
		// Chinese text checks that the GBK encoding survives the round trip.
		assertDelivered(alice, aliceHandler, "alice", bobHandler, "bob", "你好，鲍勃");
		// Counts server lines showing that bob's client acknowledged at least two chats.
		assertTrue(server.waitForLines("bob Chat response ", 2, 10000));
		alice.close();
		bob.close();
	}

	@Test(timeout = 60000)
	public void theExampleClientSendsEachLineAndPrintsWhatItReceives() throws Exception {
		RecordingHandler bobHandler = new RecordingHandler();
		MessageClient bob = login(bobHandler, server.port, "bob", null);
		// carol is not logged in yet, so the server holds this chat and delivers it when she logs
		// in.
		bob.sendMessage("carol", "while you were away");
		// Starts MessageClient's main in a new JVM on the same classpath, with host, port, user
		// and password as its arguments.
		Process carol = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), MessageClient.class.getName(), "127.0.0.1",
				String.valueOf(server.port), "carol", "carol123").redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(carol.getInputStream()));
			// Blocks until the held message is printed; the test timeout ends the wait if it never
			// appears.
			while (!"bob: while you were away".equals(out.readLine())) {
			}
			// The first word names the recipient and the rest of the line is the text.
			carol.getOutputStream().write("bob hello from carol\n".getBytes());
			// Closing standard input makes the example client log out and exit with status 0.
			carol.getOutputStream().close();
			String received = bobHandler.received.poll(20, SECONDS);
			assertTrue(received, received.endsWith(" carol: hello from carol"));
			assertEquals(0, carol.waitFor());
			assertTrue(server.waitForLines("carol Quit ", 1, 10000));
		} finally {
			carol.destroy();
			bob.close();
		}
	}

	@Test
	public void connectErrorsGiveTheirTexts() throws Exception {
		// Each call pairs a cause with its exact message text: wrong password, a port nobody
		// listens on, the plain Proxy class as an unsupported kind, and a clock the server
		// refuses.
		assertConnectFails(server.port, "wrong", null, "用户名或密码错误");
		assertConnectFails(ServerProcess.freePort(), "alice123", null, "服务器地址或端口错误");
		assertConnectFails(server.port, "alice123", new Proxy(), "目前不支持的代理服务器类型");
		// With a skew of -1, the server's check abs(difference) > -1 always holds, so every login
		// gets status 2.
		ServerProcess strictClock = ServerProcess.messageServer("-1");
		try {
			assertConnectFails(strictClock.port, "alice123", null, "客户端与服务器时间不符");
		} finally {
			strictClock.stop();
		}
	}

	static void assertConnectFails(int port, String password, Proxy proxy, String text) {
		try {
			new MessageClient(new RecordingHandler()).connect("127.0.0.1", port, "alice", password, proxy);
			fail("connected with " + password);
		} catch (MessageException e) {
			assertEquals(text, e.getMessage());
		}
	}

	@Test
	public void aSecondLoginKicksTheFirstOut() throws Exception {
		final CountDownLatch busy = new CountDownLatch(1);
		// This handler holds the receive thread for 2 s on its message, so the kick-out arrives
		// while the thread is busy.
		RecordingHandler firstHandler = new RecordingHandler() {
			public void messageReceived(byte[] uuid, String from, String msg) {
				busy.countDown();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}
		}, secondHandler = new RecordingHandler();
		// the first client is still handling a message of its own when the second login kicks it out
		MessageClient first = login(firstHandler, server.port, "alice", null);
		// Sending to itself makes the first client receive a message and enter the slow handler.
		first.sendMessage("alice", "to myself");
		assertTrue(busy.await(10, SECONDS));
		// A second login of the same user makes the server send a QUIT to the first connection.
		MessageClient second = login(secondHandler, server.port, "alice", null);
		assertTrue(firstHandler.kickedOut.await(10, SECONDS));
		second.sendMessage("bob", "still here");
		assertTrue(secondHandler.submitted.poll(10, SECONDS) != null);
		// the kicked-out client is closed, and its receipts still come once it logs in again
		first.close();
		Thread.sleep(500); // its receive thread, idle since the kick-out, sees close within 10 ms
		// Receipts recorded before the reconnect are dropped, so the poll below sees only the new
		// one.
		firstHandler.submitted.clear();
		first.connect("127.0.0.1", server.port, "alice", "alice123");
		first.sendMessage("bob", "back");
		assertTrue(firstHandler.submitted.poll(10, SECONDS) != null);
		first.close();
		second.close();
	}

	@Test
	public void closeLogsOut() throws Exception {
		ServerProcess own = ServerProcess.messageServer();
		try {
			// A private server keeps Quit lines from other tests out of the count.
			login(new RecordingHandler(), own.port, "alice", null).close();
			assertTrue(own.waitForLines("alice Quit ", 1, 10000));
		} finally {
			own.stop();
		}
	}

	@Test
	public void anIdleClientPings() throws Exception {
		ServerProcess own = ServerProcess.messageServer();
		try {
			MessageClient alice = login(new RecordingHandler(), own.port, "alice", null);
			// Nothing is sent, so an "alice Act" line can only be a heartbeat; up to 75 s is
			// allowed for it.
			assertTrue(own.waitForLines("alice Act ", 1, 75000));
			alice.close();
		} finally {
			own.stop();
		}
	}

	@Test
	public void clientsLogInAgainAfterTheServerRestarts() throws Exception {
		ServerProcess own = ServerProcess.messageServer();
		try {
			RecordingHandler aliceHandler = new RecordingHandler(), bobHandler = new RecordingHandler();
			MessageClient alice = login(aliceHandler, own.port, "alice", null);
			MessageClient bob = login(bobHandler, own.port, "bob", null);
			MessageClient carol = login(new RecordingHandler(), own.port, "carol", null);
			// Stopping the server breaks all three connections.
			own.stop();
			// carol is closed while her client is trying to reconnect, and stays logged out
			Thread.sleep(1000);
			carol.close();
			own.start();
			long restarted = System.nanoTime();
			// three logins before the restart, and the two that alice and bob make again by themselves
			boolean back = own.waitForLines("- Author ", 5, 75000);
			assertTrue(own + workerThreads(), back);
			assertDelivered(alice, aliceHandler, "alice", bobHandler, "bob", "back again");
			// had carol's client gone on trying, it would have logged in within MAX_IDLE_TIME of the restart
			Thread.sleep(Math.max(0, MsgClient.MAX_IDLE_TIME + 2000 - (System.nanoTime() - restarted) / 1000000));
			// A zero timeout checks once without waiting; a sixth login would mean carol's client
			// had reconnected.
			assertFalse(own.toString(), own.waitForLines("- Author ", 6, 0));
			alice.close();
			bob.close();
		} finally {
			own.stop();
		}
	}
}
