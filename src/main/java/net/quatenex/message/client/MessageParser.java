/*
 * Frames and parses the client's side of the message protocol over one socket held in connContext.
 * The connect methods open a socket, either directly or through an HTTP, SOCKS4 or SOCKS5 tunnel,
 * and install its data streams in connContext. The command methods (login, logout, chat, ping and
 * the replies) each build a body and hand it to send, which adds the head and writes under a lock
 * on connContext. readPackage is the inbound half, turning one head and body into a DataInfo.
 * login must come before chat, because chat takes the sender name that login stores in
 * connContext.user.
 */
package net.quatenex.message.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import net.quatenex.util.UUIDGenerator;

import org.apache.log4j.Logger;

/**
 * 与消息服务器之间的连接及协议包的读写
 * 每个包为28字节的包头加上内容，文本使用GBK编码
 * @see MessagePacket
 */
class MessageParser {

	static Logger logger = Logger.getLogger(MessageParser.class);

	/** 协议文本编码 */
	private static final Charset GBK = Charset.forName("GBK");

	/** 连接上下文 */
	final ConnContext connContext = new ConnContext();

	/** 是否处于运行当中 */
	private boolean runing;

	/**
	 * 设置运行状态
	 * @param runing 是否运行
	 */
	void setRuning(boolean runing) {
		this.runing = runing;
	}

	/**
	 * 直接连接到消息服务器
	 * @param host 主机名或IP地址
	 * @param port 端口号
	 * @throws IOException 连接失败时
	 */
	void connect(String host, int port) throws IOException {
		// The socket counts as connected as soon as it is opened, unlike the proxy paths, where
		// the handshake must finish first.
		connContext.sock = open(host, port);
	}

	/**
	 * 通过http代理连接到消息服务器
	 */
	void connectByHttpProxy(String proxyHost, int proxyPort, final boolean auth, final String proxyUser,
			final String proxyPwd, final String destHost, final int destPort) throws IOException {
		connectThrough(proxyHost, proxyPort, () -> new Proxy.Http(connContext).connect(auth, proxyUser, proxyPwd, destHost, destPort));
	}

	/**
	 * 通过socks4代理连接到消息服务器，destHost须为IPv4地址
	 */
	void connectBySOCKS4Proxy(String proxyHost, int proxyPort, final String proxyUser, final String destHost,
			final int destPort) throws IOException {
		connectThrough(proxyHost, proxyPort, () -> new Proxy.SOCKS4(connContext).connect(proxyUser, destHost, destPort));
	}

	/**
	 * 通过socks5代理连接到消息服务器
	 */
	void connectBySOCKS5Proxy(String proxyHost, int proxyPort, final String proxyUser, final String proxyPwd,
			final String destHost, final int destPort) throws IOException {
		connectThrough(proxyHost, proxyPort, () -> new Proxy.SOCKS5(connContext).connect(proxyUser, proxyPwd, destHost, destPort));
	}

	/** 与代理之间的握手 */
	private interface Handshake {
		/**
		 * Lets each proxy kind's handshake be passed as a lambda that may throw IOException, which
		 * Runnable cannot.
		 */
		void run() throws IOException;
	}

	/**
	 * 连接到代理并建立到消息服务器的隧道。隧道建立之后才设置connContext.sock：此前连接视为关闭，
	 * 接收线程不会读走代理的应答
	 */
	private void connectThrough(String proxyHost, int proxyPort, Handshake handshake) throws IOException {
		// open has already pointed connContext.dIn and dOut at this socket, so the handshake talks
		// to the proxy through them.
		Socket sock = open(proxyHost, proxyPort);
		try {
			handshake.run();
		} catch (IOException | RuntimeException e) {
			sock.close();
			throw e;
		}
		connContext.sock = sock;
	}

	/**
	 * 打开连接并设置connContext的输入输出流，IO阻塞时间为{@link ConnContext#MAX_IO_BLOCK_TIMEOUT}
	 */
	private Socket open(String host, int port) throws IOException {
		Socket sock = new Socket(host, port);
		// A read that blocks longer than this throws SocketTimeoutException instead of hanging.
		sock.setSoTimeout(ConnContext.MAX_IO_BLOCK_TIMEOUT);
		// The streams are stored before the caller assigns connContext.sock, so a proxy handshake
		// can use them first.
		connContext.dOut = new DataOutputStream(sock.getOutputStream());
		connContext.dIn = new DataInputStream(sock.getInputStream());
		return sock;
	}

	/**
	 * 断开与消息服务器的连接
	 */
	void disconnect() {
		connContext.close();
	}

	/**
	 * 发送登录包：用户名、密码及客户端时间
	 */
	void login(String user, String pwd) throws IOException {
		// The encoded user name is kept because every later chat packet names its sender from it.
		connContext.user = user.getBytes(GBK);
		connContext.pwd = pwd;
		byte[] password = pwd.getBytes(GBK);
		// Two one-byte length prefixes, the two names and an 8-byte timestamp: "alice" with
		// "alice123" gives 2 + 5 + 8 + 8 = 23 bytes.
		ByteBuffer content = ByteBuffer.allocate(2 + connContext.user.length + password.length + 8);
		putName(content, connContext.user);
		putName(content, password);
		// Client clock in epoch milliseconds; the test server refuses the login when this differs
		// from its own clock by more than its allowed skew.
		content.putLong(System.currentTimeMillis());
		send(MessagePacket.TOK_AUTHOR, UUIDGenerator.generateBytes(), content.array());
	}

	/**
	 * 发送正常退出包，退出原因为空
	 */
	void logout() throws IOException {
		// One status byte and no reason text, the same layout that readPackage expects for a QUIT
		// from the server.
		send(MessagePacket.TOK_QUIT, UUIDGenerator.generateBytes(), new byte[] { MessagePacket.TOK_QUIT_STATUS_NORMAL });
	}

	/**
	 * 回复服务器的退出包
	 */
	void logoutResp(byte[] uuid) throws IOException {
		// Reuses the server's id with an empty body, so the reply pairs with the QUIT it answers.
		send(MessagePacket.TOK_QUIT_RESP, uuid, new byte[0]);
	}

	/**
	 * 发送一条消息：发送者、接收者及消息内容
	 */
	void chat(DataInfo data) throws IOException {
		// The recipient goes in as given, and the sender is the logged-in user, not data.from.
		byte[] to = data.to.getBytes(GBK);
		ByteBuffer content = ByteBuffer.allocate(2 + connContext.user.length + to.length + data.msgBuffer.length);
		putName(content, connContext.user);
		putName(content, to);
		content.put(data.msgBuffer);
		// data.uuid becomes the packet id, so a receipt that comes back with this id can be
		// matched to this message.
		send(MessagePacket.TOK_CHAT, data.uuid, content.array());
	}

	/**
	 * 回复已收到消息
	 */
	void chatResponse(byte[] uuid) throws IOException {
		send(MessagePacket.TOK_CHAT_RESP, uuid, new byte[0]);
	}

	/**
	 * 发送心跳包
	 */
	void ping() throws IOException {
		send(MessagePacket.TOK_ACT, UUIDGenerator.generateBytes(), new byte[0]);
	}

	/**
	 * 读取一个包
	 * @return 包中的命令、UUID及内容
	 * @throws java.io.EOFException 对方关闭连接时
	 * @throws IOException 包头错误或读取失败时
	 */
	DataInfo readPackage() throws IOException {
		MessagePacket packet = new MessagePacket();
		MessagePacket.Head head = packet.pk_head;
		// readFully blocks until every head byte has arrived and throws EOFException if the stream
		// ends first, so a packet is never parsed half-read.
		connContext.dIn.readFully(head.head_buf);
		ByteBuffer in = ByteBuffer.wrap(head.head_buf);
		head.head = in.getShort();
		// A head of 0x1D03 is refused as "Invalid packet head: 1d03"; the & 0xFFFF keeps a
		// negative short from printing as eight hex digits.
		if (head.head != MessagePacket.Head.PK_HEAD) {
			throw new IOException("Invalid packet head: " + Integer.toHexString(head.head & 0xFFFF));
		}
		// Read as unsigned, so a command with the top bit set, as the test server's responses have
		// (0x8000), stays positive.
		head.pk_cmd = in.getShort() & 0xFFFF;
		head.pk_reserved = in.getInt();
		in.get(head.pk_UUID);
		// The body length follows the 16-byte id, and the whole body is read before any of it is
		// decoded.
		head.pk_content_length = in.getInt();
		packet.buf = new byte[head.pk_content_length];
		connContext.dIn.readFully(packet.buf);
		if (logger.isDebugEnabled()) logger.debug("Read packet:" + head);

		DataInfo data = new DataInfo();
		data.cmd = head.pk_cmd;
		data.uuid = head.pk_UUID;
		ByteBuffer content = ByteBuffer.wrap(packet.buf);
		// Only these commands have their bodies decoded; for any other, such as a chat receipt,
		// DataInfo carries just cmd and uuid.
		switch (data.cmd) {
		case MessagePacket.TOK_AUTHOR_RESP:
			data.author = content.get();
			break;
		case MessagePacket.TOK_QUIT:
			// Status byte first, then the reason text from offset 1 to the end.
			data.author = content.get();
			data.msg = new String(packet.buf, 1, packet.buf.length - 1, GBK);
			break;
		case MessagePacket.TOK_CHAT:
			data.from = getName(content);
			data.to = getName(content);
			// Whatever follows the two names is the message, kept both as raw bytes and as decoded
			// text.
			data.msgBuffer = new byte[content.remaining()];
			content.get(data.msgBuffer);
			data.msg = new String(data.msgBuffer, GBK);
			break;
		}
		return data;
	}

	/**
	 * 写入一个名字：一个字节的长度，然后是名字本身
	 */
	private static void putName(ByteBuffer content, byte[] name) {
		// The length is a single byte, and getName reads it back as 0 to 255.
		content.put((byte) name.length).put(name);
	}

	/**
	 * 读取一个名字
	 */
	private static String getName(ByteBuffer content) {
		byte[] name = new byte[content.get() & 0xFF];
		content.get(name);
		return new String(name, GBK);
	}

	/**
	 * 发送一个包，包头与内容一次写出，多个线程发送的包不会交错
	 */
	private void send(int cmd, byte[] uuid, byte[] content) throws IOException {
		// The packet is built in full outside the lock, so only the write itself is serialized.
		MessagePacket packet = new MessagePacket();
		MessagePacket.Head head = packet.pk_head;
		head.pk_cmd = cmd;
		head.pk_UUID = uuid;
		head.pk_content_length = content.length;
		// The head is 2 + 2 + 4 + 16 + 4 = 28 bytes (head value, command, reserved, id, body
		// length), followed by the body.
		packet.buf = ByteBuffer.allocate(MessagePacket.Head.PK_HEAD_LENGTH + content.length)
				.putShort(MessagePacket.Head.PK_HEAD).putShort((short) cmd).putInt(head.pk_reserved).put(uuid)
				.putInt(content.length).put(content).array();
		if (logger.isDebugEnabled()) logger.debug("Send packet:" + head);
		synchronized (connContext) {
			// Once the connection is closed, a send fails with SocketException instead of writing.
			if (connContext.isClosed()) {
				throw new SocketException("Not connected to the message server");
			}
			// The whole packet goes out in one write inside the lock, so packets from concurrent
			// senders do not interleave.
			connContext.dOut.write(packet.buf);
		}
	}
}
