package net.quatenex.message.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs stubs/MessageServer.java as its own process on a loopback port and keeps the lines it
 * prints.
 */
class MessageServerProcess {

	final int port;
	private final String[] command;
	private final List<String> lines = new ArrayList<String>();
	private Process process;

	MessageServerProcess(String... extraArgs) throws Exception {
		port = freePort();
		List<String> args = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"stubs/MessageServer.java", String.valueOf(port), "stubs/users.properties"));
		args.addAll(List.of(extraArgs));
		command = args.toArray(new String[0]);
		start();
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	void start() throws Exception {
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		Thread reader = new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;) {
						synchronized (lines) {
							lines.add(line);
							lines.notifyAll();
						}
					}
				} catch (IOException e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		if (!waitForLines("listening", 1, 30000)) throw new IllegalStateException("server did not start: " + lines);
	}

	void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	/** Waits until at least count printed lines contain text. */
	boolean waitForLines(String text, int count, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (lines) {
			while (true) {
				int found = 0;
				for (String line : lines) {
					if (line.contains(text)) found++;
				}
				long left = end - System.currentTimeMillis();
				if (found >= count || left <= 0) return found >= count;
				lines.wait(left);
			}
		}
	}
}
