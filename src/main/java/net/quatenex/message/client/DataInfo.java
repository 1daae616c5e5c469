/*
 * Holds one message's fields in public, mutable fields; strings default to empty and author to
 * -110. toString gives a one-line summary of uuid, cmd, from, to and msg, leaving out author and
 * msgBuffer.
 */
package net.quatenex.message.client;

import net.quatenex.util.UUIDGenerator;

/**
 * 消息数据描述类
 * 
 */
public class DataInfo {
	/** Message的 UUID */
	public byte uuid[];
	/** 消息行为 */
	public int cmd;
	/** 消息来源 */
	public String from		= "";
	/** 消息目的地 */
	public String to		= "";
	/** 消息类型 */
	public int author		= -110;
	/** 消息内容 */
	public String msg		= "";
	/** 消息数据缓冲 */
	public byte msgBuffer[];

	/**
	 * @return 消息内容
	 */
	public String getMsg() {
		return msg;
	}

	/**
	 * @param msg 设置消息内容
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[DataInfo:");
			// A missing uuid prints as the word null; otherwise UUIDGenerator renders its bytes as
			// hex.
			sb.append("uuid:").append(this.uuid == null ? "null" : UUIDGenerator.toHexString(this.uuid));
			sb.append(", cmd:").append(this.cmd);
			sb.append(", from:").append(this.from);
			sb.append(", to:").append(this.to);
			sb.append(", msg:").append(this.msg);
		sb.append("]");
		return sb.toString();
	}
}
