/*
 * Defines the message protocol's constants: command codes, login status bytes, quit statuses,
 * packet size limits and the header layout held in Head. The static predicates each test a command
 * against exactly one code. getCmdDes and getAuthorRespDesc turn codes into readable text for
 * logs. Head keeps one header's fields plus a buffer sized to the header length, and its toString
 * uses getCmdDes to label the command.
 */
package net.quatenex.message.client;

import net.quatenex.util.UUIDGenerator;

/**
 * 消息协议包定义、解析
 * 
 */
public final class MessagePacket {
	/**
	 * Header and raw bytes of one packet, visible to subclasses and the package.
	 */
	protected Head       pk_head      = new Head();           	// 包头
	protected byte[]     buf;                                		// 包

    /** 最大空闲时间,单位为毫秒 */
    public final static long MAX_PING_IDLE_TIME = 1000 * 60;
    /**
     * 一个分包的最大的数据长度
     */
    public static final int CONTENT_MAX_LENGTH = 30692;

    /**
     * Each response code is its request code with 0x8000 added; for example TOK_CHAT 0x0003 is
     * answered by TOK_CHAT_RESP 0x8003.
     */
    public final static int TOK_AUTHOR = 0x0001;
    public final static int TOK_AUTHOR_RESP = 0x8001;

    public final static int TOK_QUIT = 0x0002;
    public final static int TOK_QUIT_RESP = 0x8002;

    public final static int TOK_CHAT = 0x0003;
    public final static int TOK_CHAT_RESP = 0x8003;

    public final static int TOK_ACT = 0x0004;
    public final static int TOK_ACT_RESP = 0x8004;

    /**
     * MessageClient.connect compares its int result against these byte values, which widen to 0
     * through 3.
     */
    public final static byte TOK_AUTHOR_RESP_STATUS_SUCCEED = 0x0;
    public final static byte TOK_AUTHOR_RESP_STATUS_FAIL_USER_PWD_INVALID = 0x1;
    public final static byte TOK_AUTHOR_RESP_STATUS_FAIL_TIME_INVALID = 0x2;
    public final static byte TOK_AUTHOR_RESP_STATUS_FAIL_NET_INVALID = 0x3;

    /**
     * Tells an ordinary quit apart from being kicked out by the server.
     */
    public final static byte TOK_QUIT_STATUS_NORMAL = 0x0;
    public final static byte TOK_QUIT_STATUS_KICKOUT = 0x1;

    /**
     * 命令是验证包？
     *
     * @param cmd 命令号
     *
     * @return 若是，则true；否则false
     */
    public static boolean isAuthorResponse(final int cmd) {
        boolean ret = false;

        if (cmd == MessagePacket.TOK_AUTHOR_RESP) {
            ret = true;
        }

        return ret;
    }

    /**
     * Matches only TOK_QUIT, not TOK_QUIT_RESP 0x8002, which isQuitResponse covers; MessageClient
     * treats an incoming TOK_QUIT as a kick-out.
     */
    public static boolean isQuit(final int cmd) {
        boolean ret = false;

        if (cmd == MessagePacket.TOK_QUIT) {
            ret = true;
        }

        return ret;
    }

    public static boolean isQuitResponse(final int cmd) {
        boolean ret = false;

        if (cmd == MessagePacket.TOK_QUIT_RESP) {
            ret = true;
        }

        return ret;
    }

    /**
     * MessageClient passes a TOK_CHAT to messageReceived and then answers it, while a
     * TOK_CHAT_RESP, caught by isChatResponse, goes to messageSubmitted.
     */
    public static boolean isChat(final int cmd) {
        boolean ret = false;

        if (cmd == MessagePacket.TOK_CHAT) {
            ret = true;
        }

        return ret;
    }

    public static boolean isChatResponse(final int cmd) {
        boolean ret = false;

        if (cmd == MessagePacket.TOK_CHAT_RESP) {
            ret = true;
        }

        return ret;
    }

    /**
     * 根据命令号得到命令字描述
     *
     * @param cmd 命令号
     *
     * @return 命令字描述
     */
    public static String getCmdDes(final int cmd) {
        String ret = null;

        // All eight command codes have a name; any other value falls to default and is printed in
        // decimal, so 0x0005 yields "cmd=5".
        switch (cmd) {
        	case TOK_AUTHOR: {
        		ret = "Author";
        		break;
        	}
        	case TOK_QUIT: {
        		ret = "Quit";
        		break;
        	}
        	case TOK_CHAT: {
        		ret = "Chat";
        		break;
        	}
        	case TOK_ACT: {
        		ret = "Act";
        		break;
        	}
        	case TOK_AUTHOR_RESP: {
        		ret = "Author response";
        		break;
        	}
        	case TOK_QUIT_RESP: {
        		ret = "Quit response";
        		break;
        	}
        	case TOK_CHAT_RESP: {
        		ret = "Chat response";
        		break;
        	}
        	case TOK_ACT_RESP: {
        		ret = "Act response";
        		break;
        	}
            default: {
                ret = "Unknown command, why? cmd=" + cmd;
            }
        }

        return ret;
    }

    /**
     * 根据认证返回码值返回描述
     * @param resp 认证返回码值
     * @return 认证码描述
     */
    public static String getAuthorRespDesc(int resp) {
        String ret = null;

        // The byte constants widen to int for these cases; an unlisted value such as 7 gives
        // "author_resp=7".
        switch (resp) {
            case TOK_AUTHOR_RESP_STATUS_SUCCEED: {
                ret = "Login success";
                break;
            }
            case TOK_AUTHOR_RESP_STATUS_FAIL_USER_PWD_INVALID: {
                ret = "User|password error";
                break;
            }
            case TOK_AUTHOR_RESP_STATUS_FAIL_TIME_INVALID: {
                ret = "Client time cann't match server's time";
                break;
            }
            case TOK_AUTHOR_RESP_STATUS_FAIL_NET_INVALID: {
                ret = "Network error, maybe error host/port or no data return";
                break;
            }
            default: {
                ret = "Unknown author resp, why? author_resp=" + resp;
            }
        }

        return ret;
    }

    /**
     * 协议包包头定义
     */
    public final static class Head {
    	/** uuid的长度 */
    	protected static final int PK_UUID_LENGTH = 16;

        /** Pakcet Head */
    	protected static final short PK_HEAD = (short) 0x1D02;
    	/**
    	 * Separate from the PK_HEAD constant; toString prints PK_HEAD, not this field.
    	 */
    	protected int head;
    	protected int pk_cmd;
        protected int pk_reserved = 0; // 当前包此项值为0
        protected byte[] pk_UUID = new byte[PK_UUID_LENGTH]; // 16字节的UUID
        protected int pk_content_length = 0;
        /**
         * Three 4-byte ints plus the 16-byte UUID: 4*3+16 = 28 bytes, the size of head_buf.
         */
        public static final int PK_HEAD_LENGTH = 4 * 3 + PK_UUID_LENGTH;
        public byte[] head_buf = new byte[PK_HEAD_LENGTH];

        public Head() {
        }

        /**
         * {@inheritDoc}
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();

            // Fields are joined with dashes in hex, so a chat response header reads
            // "1d02-8003(Chat response)-0-" followed by the UUID hex and the content length in
            // hex.
            sb.append(Integer.toHexString(PK_HEAD));
            sb.append('-');
            sb.append(Integer.toHexString(this.pk_cmd));
            sb.append('(');
            sb.append(MessagePacket.getCmdDes(this.pk_cmd));
            sb.append(')');
            sb.append('-');
            sb.append(Integer.toHexString(this.pk_reserved));
            sb.append('-');
            sb.append(UUIDGenerator.toHexString(this.pk_UUID));
            sb.append('-');
            sb.append(Integer.toHexString(this.pk_content_length));

            return sb.toString();
        }

    }
}
