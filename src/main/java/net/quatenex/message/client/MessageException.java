package net.quatenex.message.client;

/**
 * 连接消息服务器失败时抛出的异常
 * @see MessageClient#connect(String, int, String, String)
 */
public class MessageException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * 构造函数
	 * @param message 错误描述
	 */
	public MessageException(String message) {
		super(message);
	}
}
