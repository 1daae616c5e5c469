package net.quatenex.message.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 *	普通消息连接上下文
 */
public final class ConnContext {

	/**
	 * 与消息服务器交互默认IO操作阻塞时间,单位为毫秒(60*1000)
	 */
	public static final  int MAX_IO_BLOCK_TIMEOUT = 60*1000;

	/** 消息服务器Socket */
	Socket sock;
	/** 消息服务器输出流 */
	DataOutputStream dOut;
	/** 消息服务器输入流 */
	DataInputStream dIn;
	/** 向消息服务器发送的用户名缓冲 */
	byte[] user;
	/** 向消息服务器发送的密码缓冲 */
	String pwd;

	/**
	 * 判断与消息服务器之间的连接是否已经关闭了
	 */
	public boolean isClosed() {
		// A context with no socket yet is reported as closed, the same as one whose socket was
		// closed.
		if( sock == null ) {
			return true;
		}else {
			return sock.isClosed();
		}
	}

	/**
	 * 关闭与消息服务器的连接
	 */
	public void close() {
		if( sock != null ) {
			try {
				sock.close();
			}catch(IOException e){}

		}

		// Unlike reset, close keeps user and pwd; only the socket and status are reset, to the
		// value a new context starts with.
		this.status = MsgClient.STATUS_DISCONNECTION;
	}

	/**
	 * 重置此连接
	 */
	public void reset() {
		if( sock != null ) {
			try {
				sock.close();
			} catch (IOException e) {}
		}

		// Clearing the credentials means a reset context cannot log in again until user and pwd
		// are set afresh.
		user = null;
		pwd = null;
		status = MsgClient.STATUS_DISCONNECTION;
	}

	/**
	 *	连接当前状态
	 */
	int status = MsgClient.STATUS_DISCONNECTION;
}
