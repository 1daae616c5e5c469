package net.quatenex.message.client;

/**
 * 消息处理器，供MessageClient类使用
 * @see MessageClient
 */
public interface MessageHandler {
	/**
	 * 收到一条消息后调用该方法
	 * @param uuid 消息UUID
	 * @param from 消息发送者
	 * @param msg 消息内容
	 */
	public abstract void messageReceived(byte[] uuid, String from, String msg);
	/**
	 * 当调用{@link MessageClient#sendMessage(String,String)}发送消息或收到一条消息后回复消息时都调用该方法
	 * @param uuid 消息UUID
	 */
	public abstract void messageSubmitted(byte[] uuid);
	/**
	 * 被服务器踢下线时调用
	 */
	public abstract void kickedOutByServer();
}
