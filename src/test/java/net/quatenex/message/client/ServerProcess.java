package net.quatenex.message.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a server, the stand-in message server or a proxy, as its own process on a free loopback
 * port, and keeps the lines it prints.
 */
class ServerProcess {

	final int port;
	private final List<String> command;
	private final List<String> lines = new ArrayList<String>();
	private Process process;

	private ServerProcess(int port, List<String> command) throws Exception {
		this.port = port;
		this.command = command;
		start();
	}

	/** stubs/MessageServer.java with stubs/users.properties; extraArgs may give the allowed skew. */
	static ServerProcess messageServer(String... extraArgs) throws Exception {
		int port = freePort();
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"stubs/MessageServer.java", String.valueOf(port), "stubs/users.properties"));
		command.addAll(List.of(extraArgs));
		return new ServerProcess(port, command);
	}

	/**
	 * A proxy whose settings are the test resource of that name with PORT replaced: written to a
	 * file that stands for SETTINGS in the command, or else added to the command as its arguments.
	 */
	static ServerProcess proxy(String resource, String... program) throws Exception {
		int port = freePort();
		String settings = new String(ServerProcess.class.getResourceAsStream("/" + resource).readAllBytes(), "UTF-8")
				.replace("PORT", String.valueOf(port));
		List<String> command = new ArrayList<String>(List.of(program));
		int at = command.indexOf("SETTINGS");
		if (at < 0) {
			command.addAll(List.of(settings.trim().split("\\s+")));
		} else {
			File file = File.createTempFile(resource, null);
			file.deleteOnExit();
			Files.write(file.toPath(), settings.getBytes("UTF-8"));
			command.set(at, file.getPath());
		}
		return new ServerProcess(port, command);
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
		for (int tries = 0;; tries++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (tries == 300 || !process.isAlive()) throw new IllegalStateException(command + " did not start: " + lines);
				Thread.sleep(100);
			}
		}
	}

	void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	/** The command and what it has printed. */
	public String toString() {
		synchronized (lines) {
			return command + " printed " + lines;
		}
	}

	/** Waits until at least count printed lines contain text; timed by nanoTime, which a clock change leaves alone. */
	boolean waitForLines(String text, int count, long millis) throws InterruptedException {
		long end = System.nanoTime() / 1000000 + millis;
		synchronized (lines) {
			while (true) {
				int found = 0;
				for (String line : lines) {
					if (line.contains(text)) found++;
				}
				long left = end - System.nanoTime() / 1000000;
				if (found >= count || left <= 0) return found >= count;
				lines.wait(left);
			}
		}
	}
}
