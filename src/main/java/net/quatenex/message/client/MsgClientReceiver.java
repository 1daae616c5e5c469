/*
 * Background reader for the client. While its flag is set, it reads one packet at a time from the
 * shared parser. Chat messages and chat responses go onto the received queue, and control packets
 * are passed back to the client. While the connection is closed, it waits on a lock that login()
 * can signal through wakeup(). A read error either stops the thread, when the client is suspended,
 * or marks the client for reconnection and nudges the sender thread, which runs reconnect().
 */
package net.quatenex.message.client;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class MsgClientReceiver implements Runnable {

	Logger logger = Logger.getLogger(MsgClientReceiver.class);

	/**
	 * Cleared by stopThread. The loop ends at its next check, and only a new thread resumes
	 * reading, as createConnection does.
	 */
	private volatile boolean flag = true;

	private MsgClient context;

	private MsgClientSender msgClientSend;

	private MessageParser msgParser = null;

	private final int sleepTime = 300000;//连接断开时最多等待 300 秒后再检查

	private QueueOperator queueOperator = null;

	public MsgClientReceiver(MsgClient msgClient, MsgClientSender msgClientSend, MessageParser msgParser,
			QueueOperator queueOperator) {
		this.context = msgClient;
		this.msgParser = msgParser;
		this.msgClientSend = msgClientSend;
		this.queueOperator = queueOperator;
	}

	public void stopThread() {
		this.flag = false;
	}

	public void startThread() {
		this.flag = true;
	}

	public boolean isStoped() {
		return !flag;
	}

	public void run() {
		logger.info("Message receive thread start service......");
		while (flag) {
			// There are no reads while the connection is closed; the wait ends early when login()
			// calls wakeup() after a new connection.
			if (msgParser.connContext.isClosed()) {
				mysleep(sleepTime);
				continue;
			}
			try {
				DataInfo receivedData = msgParser.readPackage();
				if (receivedData != null) {
					if (MessagePacket.isChat(receivedData.cmd)
							|| MessagePacket.isChatResponse(receivedData.cmd)) {
						//收消息   、 已收到息响应
						queueOperator.addReceivedData(receivedData);
						if (logger.isDebugEnabled()) {
							logger
									.debug(new StringBuilder("Current receive queue length:").append(
											queueOperator.getReceivedSize()).toString());
						}
					} else {
						//被踢、登陆响应、退出响应、连接响应
						doControllCommand(receivedData);
					}
					// Every received packet counts as traffic for the sender's ping timer.
					context.refreshLastCommunicationTime();
				}
			} catch (SocketTimeoutException ste) {
				// A healthy, idle client keeps its connection on a timeout; in the suspended,
				// connecting or logging-in states the connection is dropped.
				if (context.isSuspend() || context.isConnecting() || context.isLogining()) {
					logger.error(new StringBuilder("Receive data timeout! ").append(context.getStatusDesc())
							.toString(), ste);
					msgParser.disconnect();
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Receive data timeout!", ste);
				}
			} catch (IOException ioe) {
				logger.error(new StringBuilder("Receive data fail! ").append(context.getStatusDesc()).toString(),
						ioe);
				msgParser.disconnect();
				// A suspended client will not reconnect, so the thread ends. Otherwise the client
				// is marked for reconnection and the sender is woken from its pause.
				if (context.isSuspend()) {
					stopThread();
					continue;
				} else {
					context.fireReconnection();
					msgClientSend.requestReconnectLater();
				}
				// The connection was just closed, so this waits up to 300 s, or until login()
				// calls wakeup().
				mysleep(sleepTime);
			} catch (Exception ex) {
				logger.error("Receive data Exception!", ex);
			}
		}
		logger.warn("Message receive thread has been halt!");
	}

	private final Object RETR_LOCK = new Object();

	/**
	 * Waits on RETR_LOCK while the connection is closed, so wakeup() can end the wait early. The
	 * check is made under the lock that wakeup() notifies under, so a wakeup that comes before
	 * the wait is not lost.
	 */
	public void mysleep(int sleepTimes) {
		try {
			synchronized (RETR_LOCK) {
				if (msgParser.connContext.isClosed())
					RETR_LOCK.wait(sleepTimes);
			}
		} catch (InterruptedException e) {
		}
	}

	public void wakeup() {
		// The full-queue check only logs; the notify is sent either way.
		if (queueOperator.getReceivedSize() == queueOperator.getReceivedQueueCapability()) {
			logger.warn("Received queue is fulled, can not receive login response.");
			logger.info(new StringBuilder("Sending queue is ").append(
					queueOperator.getSendingSize() == queueOperator.getSendingQueueCapability() ? "fulled"
							: queueOperator.getSendingSize() + " length").toString());
		}
		synchronized (RETR_LOCK) {
			RETR_LOCK.notify();
		}
	}

	/**
	 * ACT_RESP only confirms that the link is alive; any other unknown command is logged and
	 * dropped.
	 */
	private void doControllCommand(DataInfo data) {
		switch (data.cmd) {
		case MessagePacket.TOK_QUIT://被踢
			context.beKickout(data);
			break;//设置 用户踢出标志，并断开连接
		case MessagePacket.TOK_AUTHOR_RESP://登陆 响应
			context.loginResponse(data);
			break;
		case MessagePacket.TOK_QUIT_RESP://退出 响应
			context.quitResponse(data);
			break;
		case MessagePacket.TOK_ACT_RESP:
			if (logger.isInfoEnabled()) {
				logger.info("Received package ACT_RESP, connection is normal.");
			}
			break;
		default:
			logger.info(new StringBuilder("Unknown cmd:").append(data.cmd).append(" will be discarded!")
					.toString());
		}
	}
}
