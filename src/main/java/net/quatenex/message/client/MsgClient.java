/*
 * Client for a message server: it opens a connection either directly or through an HTTP, SOCKS4 or
 * SOCKS5 proxy, logs in, and exchanges messages through queues served by two daemon worker
 * threads. The constructor starts a sender worker and a receiver worker, which share the parser
 * and the queue operator with this class. sendMsg and sendMsgResponse only enqueue; the sender
 * thread writes to the connection. The receiver thread reads packets, queues chat traffic and
 * calls back into loginResponse, beKickout and quitResponse for control packets. The volatile
 * status field is the shared state: connecting and logging in move it through CONNECTING and
 * LOGINING to HEALTHY, worker I/O errors mark it DISCONNECTION so the sender thread runs
 * reconnect(), and quit or a kick-out sets SUSPEND, which ends reconnection. login() is
 * synchronous: it sends the request, then waits on a lock that the receiver thread fills through
 * loginResponse.
 */
package net.quatenex.message.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.quatenex.util.UUIDGenerator;

import org.apache.log4j.Logger;

/**
 * @description : 短信对接接口
 * @methods : connect、sendMsg、quit、getMsg、isHealthy、connectBySocks5、connectBySocks4、connectByHttp
 * @explame : 1、使用connect方法进行直接连接统一短信中心，正常返回连接成功。<br>
 *            2、使用connectByHttp方法进行(http代理)连接统一短信中心，正常返回连接成功。<br>
 *            3、使用connectBySocks5方法进行(socks5代理)连接统一短信中心，正常返回连接成功。<br>
 *            4、使用connectBySocks4方法进行(socks4代理)连接统一短信中心，正常返回连接成功。<br>
 *            5、使用sendMsg方法发送短信，正常返回msgId值，参数为空或内容超长时抛出IllegalArgumentException<br>
 *            6、使用getMsg方法接收短信，接收后需要调用sendMsgResponse方法返回响应<br>
 *            7、使用quit方法退出
 *            8、使用isHealthy方法判断链接状态是否正常，返回boolean值
 *            9、使用getSendingMsgSize方法可获取待传送的短信数量，返回int值
 *            10、使用getMsgSize方法可获取已接收到的短信数量，返回int值
 */
class MsgClient {

	static Logger logger = Logger.getLogger(MsgClient.class);

	/**
	 * Upper bound for the random pause after a failed connection attempt or a failed login in
	 * reconnect(): each pause is 0 to 30000 ms.
	 */
	static final long MAX_IDLE_TIME = 30 * 1000;

	// 状态信息/连接信息
	private MsgClientSender msgClientSend;

	private MsgClientReceiver msgClientRetr;

	/**
	 * Shared with both workers; its connContext.isClosed() gates reading, sending and
	 * reconnecting.
	 */
	private MessageParser msgParser = null;

	/**
	 * Holds the sending and received queues shared with both workers.
	 */
	private QueueOperator queueOperator = null;

	/**
	 * Credentials and address are kept so that reconnect() can repeat the same connection and
	 * login without the caller.
	 */
	private String user = "";

	private String pwd = "";

	private String directHost = "";

	private int directPort = 0;

	// --> status:
	volatile int status = STATUS_HEALTHY;

	/**
	 * Set by quit, a kick-out, a logout response or a failed connect. Both reconnect() and
	 * fireReconnection() leave a suspended client alone.
	 */
	static final int STATUS_SUSPEND = -100;

	static final int STATUS_DISCONNECTION = -110;

	static final int STATUS_HEALTHY = 0;

	static final int STATUS_LOGINING = -120;

	static final int STATUS_CONNECTING = -140;

	/**
	 * Also marks the login-response slot as still empty.
	 */
	static final int STATUS_UNKNOWN = -130;

	// <--

	public static final byte AUTHOR_SUCCEED = 0;

	/**
	 * Login result codes, returned by the connect methods and by login(). loginResponse maps any
	 * other server code to AUTHOR_NET_INVALID.
	 */
	public static final byte AUTHOR_FAIL_USER_PWD_INVALID = 1;

	public static final byte AUTHOR_FAIL_TIME_INVALID = 2;

	public static final byte AUTHOR_NET_INVALID = 3;

	/**
	 * Both workers start here, before any connection exists, and idle while the connection is
	 * closed. A connect method must be called afterwards to give them work.
	 */
	public MsgClient() {
		msgParser = new MessageParser();
		queueOperator = new QueueOperator();
		msgClientSend = new MsgClientSender(this, msgParser, queueOperator);
		Thread tsend = new Thread(msgClientSend, "Sending Worker");
		tsend.setDaemon(true);
		tsend.start();
		msgClientRetr = new MsgClientReceiver(this, msgClientSend, msgParser, queueOperator);
		Thread tretr = new Thread(msgClientRetr, "Receiveing Worker");
		tretr.setDaemon(true);
		tretr.start();
	}

	/**
	 * Closes the connection and tells both workers to leave their loops. The stop flags are set in
	 * finally, so the workers are told to stop even if closing throws; each worker stops only at
	 * its next loop check.
	 */
	private void disconnect() {
		try {
			msgParser.disconnect();
		} catch (Exception ex) {
			logger.error("Disconnect exception!", ex);
		} finally {
			msgClientRetr.stopThread();
			msgClientSend.stopThread();
		}
		if (logger.isInfoEnabled()) {
			logger.info("Has disconnected, service end.");
		}
	}

	private void mysleep(long sleepTimes) {
		try {
			Thread.sleep(sleepTimes);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Called by the workers after an I/O error. A suspended client stays suspended, and one that
	 * is connecting or logging in is not reset. So a HEALTHY client becomes DISCONNECTION, which
	 * the sender thread's reconnect() acts on.
	 */
	void fireReconnection() {
		if (status != STATUS_SUSPEND && status != STATUS_CONNECTING && status != STATUS_LOGINING)
			status = STATUS_DISCONNECTION;
	}

	/**
	 * 断线重连
	 * @return
	 */
	boolean reconnect() {
		// Runs on the sender thread. Unless status is DISCONNECTION, it pauses 1 s and returns
		// false, which keeps the sender loop from spinning. Otherwise it returns true after a
		// successful login and false once the client is suspended.
		boolean result = false;
		if (status != STATUS_DISCONNECTION) {
			mysleep(1000);
			return result;
		}
		// Counts connection attempts, starting with 1 for the first; failed logins do not add to
		// it.
		int reconnectCount = 1;
		int loginResult = AUTHOR_SUCCEED;
		// There is no attempt cap: this returns once login succeeds, or once quit() has suspended
		// the client.
		while (status != STATUS_HEALTHY && status != STATUS_SUSPEND) {
			// A closed connection is reopened first; if it is still open, only the login is
			// retried.
			if (msgParser.connContext.isClosed()) {
				long time = 1;
				while (createConnection() != AUTHOR_SUCCEED) {
					reconnectCount++;
					// Example: Math.random() = 0.4 gives a pause of 12000 ms, so retries spread
					// over 0 to 30 s.
					time = Math.round(Math.random() * MAX_IDLE_TIME);
					mysleep(time);
					// A quit() during the pause ends the reconnection; the next attempt would
					// overwrite its SUSPEND.
					if (status == STATUS_SUSPEND)
						return result;
				}
			}
			if ((loginResult = login()) == AUTHOR_SUCCEED) {
				result = true;
				break;
			}
			// Once more than 15 connection attempts have been made, every later failed login
			// discards the queued messages in both directions and logs how many were dropped.
			if (reconnectCount > 15) {
				int size = queueOperator.getReceivedSize();
				if (size > 0) {
					queueOperator.clearReceivedQueue();
					logger.error(new StringBuilder("clearReceivedQueue: [").append(size).append("]").toString());
				}
				size = queueOperator.getSendingSize();
				if (size > 0) {
					queueOperator.clearSendingQueue();
					logger.error(new StringBuilder("clearSendingQueue: [").append(size).append("]").toString());
				}
			}
			if (logger.isInfoEnabled())
				logger.info(new StringBuilder("Login fail, ").append(MessagePacket.getAuthorRespDesc(loginResult))
						.toString());
			mysleep(Math.round(Math.random() * MAX_IDLE_TIME));
		}
		if (logger.isInfoEnabled())
			logger.info(new StringBuilder("The try sum of the reconnection is:").append(reconnectCount).toString());
		return result;
	}

	/**
	 * Opens the connection for the current connectOption and returns AUTHOR_SUCCEED or
	 * AUTHOR_NET_INVALID. For the proxy options, directHost and directPort hold the proxy, and
	 * destHost and destPort hold the server behind it.
	 */
	private int createConnection() {
		status = STATUS_CONNECTING;
		int result = AUTHOR_NET_INVALID;
		msgParser.setRuning(true);
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuilder("Try connecting... server:").append(directHost).append(", port:")
					.append(directPort).toString());
		}
		try {
			switch (connectOption) {
			case 0:
				msgParser.connect(directHost, directPort);
				break;
			case 1:
				msgParser.connectByHttpProxy(directHost, directPort, auth, proxyUser, proxyPwd, destHost, destPort);
				break;
			case 2:
				msgParser.connectBySOCKS4Proxy(directHost, directPort, proxyUser, destHost, destPort);
				break;
			case 3:
				msgParser.connectBySOCKS5Proxy(directHost, directPort, proxyUser, proxyPwd, destHost, destPort);
			}
			// A worker stopped by disconnect() has been told to leave its loop, so its flag is
			// reset and a new thread is started on the same Runnable. A worker that is still
			// running is left alone.
			if (msgClientSend.isStoped()) {
				msgClientSend.startThread();
				Thread tsend = new Thread(msgClientSend, "Sending Worker");
				tsend.setDaemon(true);
				tsend.start();
			}
			if (msgClientRetr.isStoped()) {
				msgClientRetr.startThread();
				Thread tretr = new Thread(msgClientRetr, "Receiveing Worker");
				tretr.setDaemon(true);
				tretr.start();
			}
			result = AUTHOR_SUCCEED;
		} catch (IOException ioexception) {
			logger.error(new StringBuilder("[MsgClient] Connect Method, ").append(ioexception).toString());
			// The parser is disconnected so that the next attempt starts from a closed connection.
			msgParser.disconnect();
		}
		return result;
	}

	/**
	 * Sends the login request and blocks up to 20 s while the receiver thread delivers the result
	 * through loginResponse. Returns the server's code, or AUTHOR_NET_INVALID on a send error or
	 * timeout. Status ends HEALTHY on success and DISCONNECTION otherwise, unless another thread
	 * changed it in the meantime, for example quit setting SUSPEND.
	 */
	private int login() {
		status = STATUS_LOGINING;
		int result = AUTHOR_NET_INVALID;
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuilder("Try logining... user:").append(user).toString());
		}
		// Reset before the request goes out, so that a response read at once is not overwritten.
		synchronized (LOGIN_RESP_LOCK) {
			LOGIN_RESP_LOCK.resp = STATUS_UNKNOWN;
		}
		try {
			msgParser.login(user, pwd);
		} catch (IOException ioexception) {
			logger.error(new StringBuilder("[MsgClient] Login Method ").append(ioexception).toString());
			status = STATUS_DISCONNECTION;
			msgParser.disconnect();
			return result;
		}
		// The receiver may still be in its closed-connection wait of up to 300 s; waking it lets
		// it read the login response now.
		msgClientRetr.wakeup();
		synchronized (LOGIN_RESP_LOCK) {
			try {
				// Checked under the lock, so a response stored before this point skips the wait.
				if (LOGIN_RESP_LOCK.resp == STATUS_UNKNOWN)
					LOGIN_RESP_LOCK.wait(20 * 1000);
			} catch (InterruptedException e) {
			}
		}
		// After a timeout, resp is still STATUS_UNKNOWN, so the result stays AUTHOR_NET_INVALID.
		if (LOGIN_RESP_LOCK.resp != STATUS_UNKNOWN) {
			result = LOGIN_RESP_LOCK.resp;
			if (result == AUTHOR_SUCCEED)
				status = STATUS_HEALTHY;
		}
		if (status == STATUS_LOGINING)
			status = STATUS_DISCONNECTION;

		return result;
	}

	// 登陆响应的等待锁，同时保存接收到的登陆结果
	private final LoginResp LOGIN_RESP_LOCK = new LoginResp();

	/**
	 * Holder through which the receiver thread hands one login result to the thread blocked in
	 * login().
	 */
	class LoginResp {
		int resp = STATUS_UNKNOWN;
	}

	/**
	 * Proxy settings filled by the connect methods and reused by createConnection on every
	 * reconnect. A field that a method does not set keeps its value from an earlier call.
	 */
	String destHost;

	int destPort;

	String proxyUser;

	String proxyPwd;

	boolean auth;

	/**
	 * 0 direct, 1 HTTP proxy, 2 SOCKS4, 3 SOCKS5.
	 */
	int connectOption;

	/**
	 * Runs on the receiver thread. Example: a code of 7 is logged and stored as AUTHOR_NET_INVALID
	 * (3). notify wakes a single waiter; login() is the only code that waits on this lock.
	 */
	void loginResponse(DataInfo data) {
		if (data.author == AUTHOR_SUCCEED) {
			msgParser.connContext.status = STATUS_HEALTHY;
		}
		// 未知的登陆结果按网络无效处理
		switch (data.author) {
		case AUTHOR_SUCCEED:
		case AUTHOR_FAIL_USER_PWD_INVALID:
		case AUTHOR_FAIL_TIME_INVALID:
		case AUTHOR_NET_INVALID:
			break;
		default:
			logger.warn(new StringBuilder("Return login resp is unknown:").append(data.author).toString());
			data.author = AUTHOR_NET_INVALID;
			break;
		}
		synchronized (LOGIN_RESP_LOCK) {
			LOGIN_RESP_LOCK.resp = data.author;
			LOGIN_RESP_LOCK.notify();
		}
		if (logger.isInfoEnabled()) {
			logger.info(MessagePacket.getAuthorRespDesc(data.author));
		}
	}

	/*
	 * 服务返回被踢：修改连接状态为Suspend，回复退出响应，
	 * 将该消息放入接收队列并断开连接
	 */
	void beKickout(DataInfo data) {
		logger.warn(new StringBuilder("Server kick out this user, need application intervene! ").append(user).append(
				", message:").append(data.msg).toString());
		try {
			// SUSPEND is set first. The worker I/O errors caused by the coming disconnect then
			// stop the workers instead of starting a reconnection.
			status = STATUS_SUSPEND;
			msgParser.logoutResp(data.uuid);
		} catch (IOException ex) {
			logger.warn("Send quit response fail!", ex);
			disconnect();
			return;
		} finally {
			// The kick-out message is queued even when sending the response fails, so getMsg
			// callers see it.
			queueOperator.addReceivedData(data);
			disconnect();
		}
	}

	/*
	 * 服务返回退出响应方法1.修改连接状态为Suspend，2.断开连接
	 */
	void quitResponse(DataInfo data) {
		// SUSPEND comes first, so the workers treat the closed connection as final.
		status = STATUS_SUSPEND;
		if (logger.isInfoEnabled()) {
			logger.info("Received logout response.");
		}
		disconnect();
	}

	/**
	 * http代理connect方式 方法1.为代理相关变量（是否授权、代理用户名密码）赋值
	 * 2.为其它相关variable赋值 3.调用connectInternal方法
	 * 
	 */
	public int connectByHttp(String proxyHost, int proxyPort, boolean auth, String proxyUser, String proxyPwd,
			String destHost, int destPort, String user, String pwd) {
		directHost = proxyHost;
		directPort = proxyPort;
		this.auth = auth;
		this.proxyUser = proxyUser;
		this.proxyPwd = proxyPwd;
		this.destPort = destPort;
		this.destHost = destHost;
		this.user = user;
		this.pwd = pwd;
		connectOption = 1;
		return connectInternal();
	}

	/**
	 * socks4代理connect方式 方法1.填充必要变量信息 2.调用connectInternal方法
	 * 
	 */
	public int connectBySocks4(String proxyHost, int proxyPort, String proxyUser, String destHost, int destPort,
			String user, String pwd) {
		directHost = proxyHost;
		directPort = proxyPort;
		this.proxyUser = proxyUser;
		this.destPort = destPort;
		this.destHost = destHost;
		this.user = user;
		this.pwd = pwd;
		connectOption = 2;
		return connectInternal();
	}

	/**
	 * socks5代理connect方式 方法1.填充必要变量信息 2.调用connectInternal方法
	 * 
	 */
	public int connectBySocks5(String proxyHost, int proxyPort, String proxyUser, String proxyPwd, String destHost,
			int destPort, String user, String pwd) {
		directHost = proxyHost;
		directPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPwd = proxyPwd;
		this.destPort = destPort;
		this.destHost = destHost;
		this.user = user;
		this.pwd = pwd;
		connectOption = 3;
		return connectInternal();
	}

	/**
	 * 直接连接方式 方法1.为相关变量赋值 2.选用直接连接 3.调用connectInternal方法
	 * 
	 */
	public int connect(String host, int port, String user, String pwd) {
		directHost = host;
		directPort = port;
		this.user = user;
		this.pwd = pwd;
		connectOption = 0;
		return connectInternal();
	}

	/**
	 * Login is skipped when the connection failed. Any result other than success suspends the
	 * client, so the sender thread does not retry a failed first connect. Example: a wrong
	 * password returns AUTHOR_FAIL_USER_PWD_INVALID (1) and leaves status SUSPEND.
	 */
	private int connectInternal() {
		int result = createConnection();
		if (result != AUTHOR_NET_INVALID)
			result = login();
		if (result != AUTHOR_SUCCEED)
			status = STATUS_SUSPEND;
		return result;
	}

	/**
	 * SUSPEND is set before logging out, so no reconnect follows. On success the connection stays
	 * open until the server's logout response reaches quitResponse, which disconnects. If the
	 * request fails, it disconnects at once and returns false.
	 */
	public boolean quit() {
		status = STATUS_SUSPEND;
		if (logger.isInfoEnabled()) {
			logger.info("User logout.");
		}
		try {
			msgParser.logout();
		} catch (IOException ex) {
			logger.warn("Logout fail!", ex);
			disconnect();
			return false;
		}
		return true;
	}

	// 获取当前待发送信息数量
	public int getSendingMsgSize() {
		return queueOperator.getSendingSize();
	}

	// 获取当前待收取信息数量
	public int getMsgSize() {
		return queueOperator.getReceivedSize();
	}

	// 收取信息
	public DataInfo getMsg(long milliTimeout) {
		// The received queue holds chat messages, chat responses and kick-out notices.
		return queueOperator.getReceivedData(milliTimeout);
	}

	// 收取信息
	public DataInfo getMsg() {
		return queueOperator.getReceivedData();
	}

	/**
	 * 发送短信方法 将短信放入发送队列并返回msgId，参数为空或内容超长时抛出异常
	 */
	public byte[] sendMsg(String name, String msg) {

		// Only enqueues. The message goes out when the sender thread finds the client healthy, and
		// the returned id is the UUID it carries.
		if (name == null || msg == null) {
			throw new IllegalArgumentException("Name/msg is null!");
		}

		DataInfo dataInfo = new DataInfo();
		try {
			// The limit is counted in GBK bytes, not characters; a Chinese character takes two
			// bytes in GBK.
			dataInfo.msgBuffer = msg.getBytes("GBK");
			if (MessagePacket.CONTENT_MAX_LENGTH < dataInfo.msgBuffer.length) {
				logger.error(new StringBuilder("Send exceed max length content, attempt send length:").append(
						dataInfo.msgBuffer.length).toString());
				throw new IllegalArgumentException("Msg length exceed content's max length(30692)");
			}
		} catch (UnsupportedEncodingException e) {
		}
		dataInfo.to = name;
		dataInfo.uuid = UUIDGenerator.generateBytes();
		dataInfo.cmd = MessagePacket.TOK_CHAT;
		queueOperator.addSendData(dataInfo);
		return dataInfo.uuid;
	}

	/**
	 * 收到短信后，需要发送短信响应方法
	 */
	public void sendMsgResponse(byte[] msgId) {
		DataInfo data = new DataInfo();
		// A null msgId throws NullPointerException at this length check.
		if (msgId.length != MessagePacket.Head.PK_UUID_LENGTH)
			throw new IllegalArgumentException("msgId's length should equals 16");
		data.uuid = msgId;
		data.cmd = MessagePacket.TOK_CHAT_RESP;
		queueOperator.addSendData(data);
	}

	/**
	 * status is volatile, so these checks see the latest value written by any thread.
	 */
	public boolean isHealthy() {
		if (status == STATUS_HEALTHY)
			return true;
		else
			return false;
	}

	public boolean isConnecting() {
		if (status == STATUS_CONNECTING)
			return true;
		else
			return false;
	}

	public boolean isLogining() {
		if (status == STATUS_LOGINING)
			return true;
		else
			return false;
	}

	public boolean isSuspend() {
		if (status == STATUS_SUSPEND)
			return true;
		else
			return false;
	}

	/**
	 * Called by the receiver after each packet, so incoming traffic also postpones the sender's
	 * idle ping.
	 */
	void refreshLastCommunicationTime() {
		if (msgClientSend != null)
			msgClientSend.refreshLastCommunicationTime();
	}

	/**
	 * 通过status状态，获取当前状态描述
	 */
	public String getStatusDesc() {
		String message = "";
		// Values without a case, such as STATUS_UNKNOWN, get the default text with the raw number.
		switch (status) {
		case STATUS_SUSPEND:
			message = "Suspend status.";
			break;
		case STATUS_HEALTHY:
			message = "Healthy status.";
			break;
		case STATUS_LOGINING:
			message = "Logining status.";
			break;
		case STATUS_CONNECTING:
			message = "Connecting status.";
			break;
		case STATUS_DISCONNECTION:
			message = "Disconnection status.";
			break;
		default:
			message = new StringBuilder("Unknown status, why? status=").append(status).toString();
		}
		return message;
	}
}
