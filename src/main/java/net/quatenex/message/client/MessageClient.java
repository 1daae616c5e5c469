package net.quatenex.message.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.quatenex.message.proxy.HttpProxy;
import net.quatenex.message.proxy.Proxy;
import net.quatenex.message.proxy.Socks4Proxy;
import net.quatenex.message.proxy.Socks5Proxy;
import net.quatenex.util.UUIDGenerator;

import org.apache.log4j.Logger;

/**
 * 消息连接类
 * 该类先创建一个连接实例，然后通过调用connect方法连接到指定消息服务器。
 * 收到消息后，通过构造函数传入的消息处理器对象的messageReceived方法进行通知
 * 所有消息发送至消息服务器时，都会调用到消息处理器对象的messageSubmitted方法
 *
 */
public class MessageClient implements Runnable {
	private static final Logger logger = Logger.getLogger(MessageClient.class);

	/**
	 * 消息队列空出来时,线程暂停的时间,单位是毫秒
	 */
	private static final int SLEEP_TIME = 10;

	/** 消息连接 */
	private MsgClient msgClient;
	/** 消息处理器 */
	private MessageHandler messageHandler;
	/** 连接是否处于运行当中*/
	private boolean isRunning;
	/** 接收线程，离开循环时置为null */
	private Thread thread;

	/**
	 * 构造函数
	 * @param messageHandler 消息处理器
	 */
	public MessageClient(MessageHandler messageHandler){
		msgClient = new MsgClient();
		this.messageHandler = messageHandler;

		// The receive thread starts here, before connect is ever called. Until the connection is
		// healthy it only sleeps. As a daemon it does not keep the JVM alive. Its loop exits once
		// isRunning is false; setting it true again later through setRunning starts a new thread
		// if the old one has already left run.
		setRunning(true);
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		DataInfo data;
		while (keepRunning()) {
			// The SLEEP_TIME pause happens only while the connection is missing or unhealthy and
			// nothing received is left, such as the kick-out that a kicked client still has to hand
			// on. When getMsg returns null on a healthy connection, the loop polls again at once.
			if( msgClient != null && (msgClient.isHealthy() || msgClient.getMsgSize() > 0) ) {
				data = msgClient.getMsg();
				if( data != null ) {
					if( logger.isDebugEnabled() ) logger.debug("Received a new data:" + data);

	                try {
	                	if (MessagePacket.isChat(data.cmd)) {
	                        //这里可以考虑频率控制
	                    	messageHandler.messageReceived(data.uuid, data.from, data.msg);
	                        // The chat response is sent only after messageReceived returns
	                        // normally. If the handler throws, the catch below skips the response
	                        // for that message.
	                        msgClient.sendMsgResponse(data.uuid);
	                    } else if (MessagePacket.isChatResponse(data.cmd)) {
	                    	messageHandler.messageSubmitted(data.uuid);
	                    } else if (MessagePacket.isQuit(data.cmd)) {
	                    	messageHandler.kickedOutByServer();
	                    }
	                } catch (Throwable t) {
	                    logger.error("Messaage process error", t);
	                }

	                data = null;
				}
			}else {
				justSleep();
			}
		}
	}

	/**
	 * 线程休眠指定时间
	 */
	private void justSleep(){
		try {
			Thread.sleep(SLEEP_TIME);
		} catch (InterruptedException e) {
			//just ignore
		}
	}

	/**
	 * 使连接在运行或关闭状态
	 * @param isRunning 设置是运行还是关闭
	 */
	public synchronized void setRunning(boolean isRunning){
		this.isRunning = isRunning;
		if (isRunning && thread == null) {
			thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * 接收线程每轮循环前调用：停止时在同一把锁下清空thread，setRunning(true)因此知道要启动新线程
	 */
	private synchronized boolean keepRunning() {
		if (!isRunning) thread = null;
		return isRunning;
	}

	/**
	 * 登录到指定的消息服务器
	 * @param host 消息服务器主机名或ip地址
	 * @param port 消息服务器端口号
	 * @param username 用户名
	 * @param password 密码
	 * @throws MessageException 当连接过程中发生错误时，抛出该异常
	 */
	public void connect(String host, int port,String username,String password)
			throws MessageException {
		connect(host, port, username, password, null);
	}
	
	/**
	 * 通过指定的代理登录到指定的消息服务器
	 * @param host 消息服务器主机名或IP地址
	 * @param port 消息服务器端口号
	 * @param username 用户名
	 * @param password 密码
	 * @param proxy 如果不想使用代理，请将该参数置为null
	 * @throws MessageException 当连接过程中发生错误时，抛出该异常
	 */
	public void connect(String host, int port,String username,String password,Proxy proxy)
		throws MessageException {

		int connectResult = 0;
		if (proxy == null) {
			connectResult =  msgClient.connect(host, port, username, password);
			
		} else if (proxy instanceof HttpProxy) {
			HttpProxy httpProxy = (HttpProxy) proxy;
			
			connectResult = msgClient.connectByHttp(httpProxy.getHost(),
					httpProxy.getPort(), httpProxy.isNeedAuthorization(),
					httpProxy.getUsername(), httpProxy.getPassword(),
					host, port, username, password);
			
		} else if (proxy instanceof Socks4Proxy) {
			Socks4Proxy socks4Proxy = (Socks4Proxy) proxy;

			connectResult = msgClient.connectBySocks4(socks4Proxy.getHost(), socks4Proxy.getPort(),
					socks4Proxy.getUsername(), host , port, username, password);
			
		} else if (proxy instanceof Socks5Proxy) {
			Socks5Proxy socks5Proxy = (Socks5Proxy) proxy;
			
			connectResult = msgClient.connectBySocks5(socks5Proxy.getHost(), socks5Proxy.getPort(),
					socks5Proxy.getUsername(), socks5Proxy.getPassword(), host, port, username, password);
		} else {
			// An unsupported proxy type is rejected before any connection is attempted, so quit is
			// not called on this path.
			throw new MessageException("目前不支持的代理服务器类型");
		}

		// connectResult is compared with the byte status codes from MessagePacket: 0 is success,
		// and 1, 2 and 3 map to the messages below.
		if( connectResult == MessagePacket.TOK_AUTHOR_RESP_STATUS_SUCCEED ){
			setRunning(true);
		}else{
			// quit runs on every unsuccessful result, including unknown codes, before the
			// exception is thrown.
			msgClient.quit();

			if( connectResult == MessagePacket.TOK_AUTHOR_RESP_STATUS_FAIL_NET_INVALID ){
				throw new MessageException("服务器地址或端口错误");
			}else if( connectResult == MessagePacket.TOK_AUTHOR_RESP_STATUS_FAIL_USER_PWD_INVALID ){
				throw new MessageException("用户名或密码错误");
			}else if( connectResult == MessagePacket.TOK_AUTHOR_RESP_STATUS_FAIL_TIME_INVALID ){
				throw new MessageException("客户端与服务器时间不符");
			}else{
				String errorMsg = "未知的返回值[" + connectResult + "]";
				logger.error(errorMsg);
				throw new MessageException(errorMsg);
			}
		}
	}

	/**
	 * 关闭消息连接
	 */
	public void close(){
		setRunning(false);
		msgClient.quit();
	}
	/**
	 * 发送消息
	 * @param receiverUsername 消息目的地
	 * @param messageContent 消息内容
	 */
	public void sendMessage(String receiverUsername, String messageContent) {
		if( logger.isDebugEnabled() ) logger.debug("sendMessage[" + messageContent + "]");
		msgClient.sendMsg(receiverUsername, messageContent );
	}
	
	/**
	 * 返回正在发送消息队列当中的消息数
	 * @return 消息数
	 */
	public int getSendingMsgSize() {
		return msgClient.getSendingMsgSize();
	}
	
	/**
	 * 返回正在接收消息队列当中的消息数
	 * @return 消息数
	 */
	public int getReceivedSize() {
		return msgClient.getMsgSize();
	}

	/**
	 * 示例：MessageClient HOST PORT USER PASSWORD
	 * 登录后打印收到的消息、回执及被踢下线，并把标准输入的每一行"接收者 内容"作为消息发送
	 * @param args 主机、端口、用户名、密码
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		MessageClient client = new MessageClient(new MessageHandler() {
			public void messageReceived(byte[] uuid, String from, String msg) {
				System.out.println(from + ": " + msg);
			}

			public void messageSubmitted(byte[] uuid) {
				System.out.println("submitted " + UUIDGenerator.toHexString(uuid));
			}

			public void kickedOutByServer() {
				System.out.println("kicked out by the server");
			}
		});
		try {
			client.connect(args[0], Integer.parseInt(args[1]), args[2], args[3]);
		} catch (MessageException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] toAndText = line.split(" ", 2);
			if (toAndText.length == 2) client.sendMessage(toAndText[0], toAndText[1]);
		}
		// A kicked-out client is suspended and never empties its sending queue, so it ends at once.
		while (client.getSendingMsgSize() > 0 && !client.msgClient.isSuspend()) {
			Thread.sleep(SLEEP_TIME);
		}
		client.close();
	}
}
