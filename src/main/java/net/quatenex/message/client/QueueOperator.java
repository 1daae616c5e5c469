/*
 * Holds two bounded hand-off queues of DataInfo items, one for data to send and one for data
 * received, so producer and consumer threads can pass messages. Capacity comes from the queueSize
 * property in msgClient.properties on the context class path. It defaults to 5000 when the file is
 * not found or the key is absent, and both queues get the same size. Get methods block, or wait up
 * to a timeout, and return null if interrupted.
 */
package net.quatenex.message.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.quatenex.util.queue.ArrayBlockingQueue;

import org.apache.log4j.Logger;

class QueueOperator {
	
	Logger logger = Logger.getLogger(QueueOperator.class);
	
	private static final String CONFIG_FILENAME = "msgClient.properties";
	
	ArrayBlockingQueue sendingQueue = null;

	ArrayBlockingQueue receiveingQueue = null;
	
	public QueueOperator() {
		int size = 5000;
		Properties properties = new Properties();
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG_FILENAME);
		if (in == null) {
			logger.warn("找不到短信客户端配置文件[" + CONFIG_FILENAME
					+ "]，使用默认值"+size);
		} else {
			try {
				properties.load(in);
				in.close();
			} catch (IOException e) {
				logger.warn("短信客户端配置文件[" + CONFIG_FILENAME
						+ "]读取错误，使用默认值"+size);
			}
		}
		String temp = properties.getProperty("queueSize");
		if(temp!=null) {
			// A non-numeric value throws NumberFormatException out of the constructor, so no
			// queues are created.
			size = Integer.parseInt(temp);
		}
		sendingQueue =  new ArrayBlockingQueue(size);
		receiveingQueue = new ArrayBlockingQueue(size);
	}
	
	/**
	 * If interrupted while waiting for space, the item is dropped and an error is logged; the
	 * caller's thread keeps its interrupt status.
	 */
	public void addSendData(DataInfo data) {
		try {
			sendingQueue.put(data);
		} catch (InterruptedException ex) {
			logger.error("Add send data is been cacel!",ex);
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Blocks until an item is available; if interrupted, it logs and returns null, so callers must
	 * handle a null item.
	 */
	public DataInfo getSendData() {
		DataInfo result = null;
		try {
			result = (DataInfo)sendingQueue.take();
		} catch (InterruptedException ex) {
			logger.error("Get send data is been cacel!",ex);
		}
		return result;
	}
	
	/**
	 * Waits up to milliTimeout milliseconds; on interrupt it logs and returns null.
	 */
	public DataInfo getSendData(long milliTimeout) {
		DataInfo result = null;
		try {
			result = (DataInfo)sendingQueue.poll(milliTimeout);
		} catch (InterruptedException ex) {
			logger.error("Get sending data is been cacel!",ex);
		}
		return result;
	}
	
	/**
	 * If interrupted while waiting for space, the item is dropped after the error is logged.
	 */
	public void addReceivedData(DataInfo data) {
		try {
			receiveingQueue.put(data);
		} catch (InterruptedException ex) {
			logger.error("Add received data is been cacel!",ex);
		}
	}
	/**
	 * Blocks until a received item arrives; on interrupt it logs and returns null.
	 */
	public DataInfo getReceivedData() {
		DataInfo result = null;
		try {
			result = (DataInfo)receiveingQueue.take();
		} catch (InterruptedException ex) {
			logger.error("Get received data is been cacel!",ex);
		}
		return result;
	}
	
	public DataInfo getReceivedData(long milliTimeout) {
		DataInfo result = null;
		try {
			result = (DataInfo)receiveingQueue.poll(milliTimeout);
		} catch (InterruptedException ex) {
			logger.error("Get received data is been cacel!",ex);
		}
		return result;
	}
	
	public int getSendingSize() {
		return sendingQueue.size();
	}
	
	public int getReceivedSize() {
		return receiveingQueue.size();
	}
	
	public int getSendingQueueCapability() {
		return sendingQueue.capability();
	}
	public int getReceivedQueueCapability() {
		return receiveingQueue.capability();
	}
	
	public void clearSendingQueue() {
		sendingQueue.clear();
	}
	
	public void clearReceivedQueue() {
		receiveingQueue.clear();
	}
}
