/*
 * Background writer for the client. On each loop it lets a pending reconnect run and pauses while
 * the connection is closed or not logged in. Otherwise it sends one queued chat message or chat
 * response, or a ping once the link has been quiet longer than MessagePacket.MAX_PING_IDLE_TIME.
 * reconnect() runs on this thread, so sending halts while it retries. The receiver sets
 * needReconnect through requestReconnectLater(), which also ends the current pause early through
 * dummyLock.
 */
package net.quatenex.message.client;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MsgClientSender implements Runnable {

	Logger logger = Logger.getLogger(MsgClientSender.class);

	private volatile boolean flag = true;

	private MsgClient context;

	private MessageParser msgParser = null;

	private int sleepTime = 1000; // search data in every sleepTime in milliseconds

	private QueueOperator queueOperator = null;

	/**
	 * Updated after each send and ping, and also by the receiver thread after each received
	 * packet.
	 */
	private long lastCommunicationTime = System.currentTimeMillis();

	/**
	 * Keeps the item taken from the queue until it has been sent. An item whose send threw
	 * IOException is not cleared, so it is sent again after reconnecting.
	 */
	private DataInfo sendingData = null;

	public MsgClientSender(MsgClient msgClient, MessageParser msgParser, QueueOperator queueOperator) {
		this.context = msgClient;
		this.queueOperator = queueOperator;
		this.msgParser = msgParser;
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

	/**
	 * 发送消息整体流程 检查是否需要重连，需要则重连 验证链接是否连接正常，若连接断开，则等待后请求重新连接
	 * 从队列取出待发送数据，有则发送消息或消息回执；无值且空闲超时，则发送ping，继续循环
	 */
	public void run() {
		logger.info("Message send thread start service......");
		while (flag) {
			try {
				if (needReconnect) {
					needReconnect = false;
					context.reconnect();
				}
				// While the connection is closed or not logged in, nothing queued goes out: it waits
				// up to 1 s (ended early by requestReconnectLater), then asks for a reconnect.
				// reconnect() does nothing unless the status is DISCONNECTION.
				if (msgParser.connContext.isClosed() || !context.isHealthy()) {
					mysleep(sleepTime);// 1秒
					needReconnect = true;
					continue;
				}
				long now = System.currentTimeMillis();
				// Waits up to 1 s for new data; when the queue is empty, this wait also paces the
				// loop.
				if (sendingData == null)
					sendingData = queueOperator.getSendData(sleepTime);
				if (sendingData != null) {
					if (logger.isDebugEnabled())
						logger.debug(new StringBuilder("Processing a new data:").append(sendingData).toString());
					if (MessagePacket.isChat(sendingData.cmd)) {
						msgParser.chat(sendingData);
					} else if (MessagePacket.isChatResponse(sendingData.cmd)) {
						msgParser.chatResponse(sendingData.uuid);
					} else {
						logger.warn(new StringBuilder("Unknown send request, message will be cancel! send command:")
								.append(sendingData.cmd).toString());
					}
					sendingData = null;
					lastCommunicationTime = now;
				} else if (now - lastCommunicationTime > MessagePacket.MAX_PING_IDLE_TIME) {
					msgParser.ping();
					lastCommunicationTime = now;
					if (logger.isInfoEnabled()) {
						logger.info("Ping......");
					}
				}
			} catch (IOException ioe) {
				logger.error("MsgClientSend thread detect IOException, need reconnect!", ioe);
				msgParser.disconnect();
				// A suspended client will not reconnect, so the thread stops. Otherwise the client
				// is marked DISCONNECTION, and the next loop runs reconnect().
				if (context.isSuspend()) {
					stopThread();
					continue;
				} else
					context.fireReconnection();
				needReconnect = true;
			} catch (Exception ex) {
				logger.error("Send data Exception!", ex);
			}
		}
		logger.warn("Message send thread has been halt!");
	}

	boolean needReconnect = false;

	/**
	 * Called by the receiver thread; the notify ends the sender's current pause, so the reconnect
	 * starts sooner.
	 */
	public void requestReconnectLater() {
		needReconnect = true;
		synchronized (dummyLock) {
			dummyLock.notify();
		}
	}

	Object dummyLock = new Object();

	/**
	 * Waits on dummyLock, so requestReconnectLater can end the pause early.
	 */
	public void mysleep(int sleepTimes) {
		try {
			synchronized (dummyLock) {
				dummyLock.wait(sleepTime);
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * 设置最后一次通信的时间
	 */
	public void refreshLastCommunicationTime() {
		lastCommunicationTime = System.currentTimeMillis();
	}

}
