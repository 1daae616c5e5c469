/*
 * Performs the client side of a proxy handshake over an already open connection, so that later
 * traffic on the same streams reaches a destination through an HTTP, SOCKS4 or SOCKS5 proxy. Each
 * nested class is built with a ConnContext, writes requests to its dOut and reads replies from its
 * dIn. Its connect method first stores the destination and credentials in fields, which the
 * private package builders then read, so connect is the entry point. A successful connect returns
 * normally; refusals and unrecognized replies end in an IOException. The static read loop and the
 * dotted-address parser are shared helpers.
 */
package net.quatenex.message.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import net.quatenex.util.UUIDGenerator;

import org.apache.log4j.Logger;

import java.util.Base64;

class Proxy {

	/**
	 * Static logger used by the shared read helper; each nested class has its own instance logger.
	 */
	static Logger logger = Logger.getLogger(Proxy.class);

	/**
	 * Codes for the proxy kind kept in type; the constructor stores whatever int it gets without
	 * checking it against these four.
	 */
	public final static int TYPE_DIRECT =  0;
	
	public final static int TYPE_HTTP =  1;
	
	public final static int TYPE_SOCKS4 =  2;
	
	public final static int TYPE_SOCKS5 =  3;

	private int type;
	
	public Proxy(int type) {
		this.type = type;
	}
	
	
	/**
	 * Opens a tunnel with an HTTP CONNECT request and accepts it only on a 200 status.
	 */
	public static class Http {
		
		Logger logger = Logger.getLogger(Http.class);
		
		/**
		 * When true, getRequestPackage adds a Basic Proxy-Authorization header built from user and
		 * pwd.
		 */
		boolean authencate;
		
		String user;
		
		String pwd;
		
		String destHost;
		
		int destPort;
		
		public static final String CMD = "CONNECT";
		
		public static final String LINE_END = "\r\n";
		
		public static final String HTTP_HEAD = "  HTTP/1.1 "+LINE_END;
		
		public static final String USER_AGENT = "User-Agent:MsgClient/2.0 "+LINE_END;
		
		public static final String PROXY_AUTHORIZATION_HEAD = "Proxy-Authorization:Basic ";
		
		public static final String RESP_MSG_SUCESS = "HTTP/1.0 200 Connection established";
		
		public static final String RESP_MSG_UNAUTHORIZED = "HTTP/1.0 407 Unauthorized";
		
		public static final int RESP_SUCCESS =  200;
		
		public static final int RESP_UNAUTHORIZED =  407;
		
		/**
		 * Status kept when Proxy.read returns no bytes; it and RESP_UNKNOWN are negative, so they
		 * cannot clash with a three-digit HTTP status.
		 */
		public static final int RESP_NONE_RETURN =  -1999;
		
		public static final int RESP_UNKNOWN =  -1888;
		
		private ConnContext connContext;
		
		public Http(ConnContext connContext) {
			this.connContext = connContext;
		}
		
		/**
		 * For destHost "mail.local" and destPort 443 the text starts "CONNECT mail.local:443",
		 * followed by the User-Agent line and the optional authorization header. A closing pair of
		 * CRLFs ends the header block. Bytes use the platform default charset.
		 */
		private byte[] getRequestPackage() {
			StringBuffer sb = new StringBuffer();
			sb.append(CMD).append(" ")
			.append(destHost).append(":").append(destPort)
			.append(HTTP_HEAD)
			.append(USER_AGENT);
			
			if(isAuthencate()) {
				// The credential is user and pwd joined by a colon, then Base64 encoded; user "u"
				// and pwd "p" give "dTpw".
				sb.append(PROXY_AUTHORIZATION_HEAD)
				.append(Base64.getEncoder().encodeToString((user+":"+pwd).getBytes()));
			}
			sb.append(LINE_END).append(LINE_END);
			return sb.toString().getBytes();
		}
		
		private void setAuthencate(boolean _auth) {
			authencate = _auth;
		}
		
		private boolean isAuthencate() {
			return authencate;
		}
		
		private int getResp(String respInfo) {
			int result = RESP_UNKNOWN;
			
			// Matching is by the status code after HTTP/1.0 or HTTP/1.1, whatever the reason text.
			// Any other reply maps to RESP_UNKNOWN and connect throws.
			if(respInfo.matches("(?s)HTTP/1\\.[01] 200\\b.*")) {
				result = RESP_SUCCESS;
			} else if(respInfo.matches("(?s)HTTP/1\\.[01] 407\\b.*")) {
				result = RESP_UNAUTHORIZED;
			}
			return result;
		}
		
		/**
		 * Maps a status from getResp, or the no-data sentinel, to text for the exception message;
		 * RESP_UNKNOWN falls to the default branch and reports its number.
		 */
		public String getRespDesc(int resp) {
			String message  = null;
			switch (resp) {
				case RESP_SUCCESS: message = "Request granted";
					break;
				case RESP_UNAUTHORIZED: message = "Request unauthorized";
					break;
				case RESP_NONE_RETURN: message = "No data return from Http proxy";
					break;
				default: message = "Unknown http proxy connect response error, http_resp:"+resp;
			}
			return message;
		}
		
		/**
		 * The arguments are stored before the request is built because getRequestPackage reads
		 * them from fields. It returns only on a 200. Otherwise the message thrown here starts
		 * with "Connect timeout" whatever the cause, so a 407 reads "Connect timeout, Request
		 * unauthorized".
		 */
		public void connect(boolean authorization, String proxyUser, String proxyPwd, String destHost, int destPort) throws IOException {
			setAuthencate(authorization);
			this.user = proxyUser;
			this.pwd = proxyPwd;
			this.destHost = destHost;
			this.destPort = destPort;
			connContext.dOut.write(getRequestPackage());
			// Read response from proxy
			byte[] resp = new byte[512];
			int respStatus = RESP_NONE_RETURN;
			final int TRY_COUNT = 100;
			// Waits for at least the version and the status code, 12 characters such as
			// "HTTP/1.1 200", so a whole status code is in the buffer before matching.
			int length = Proxy.read(this.connContext.dIn, resp, TRY_COUNT, "HTTP/1.1 200".length());
			// Zero bytes keeps RESP_NONE_RETURN. A partial reply of 1 to 11 bytes is still
			// matched, but it cannot hold a full "HTTP/1.x NNN" prefix, so it maps to
			// RESP_UNKNOWN.
			if(length>0) {
				String respDesc = new String(resp,0,length);
				if(logger.isDebugEnabled()) logger.debug(respDesc);
				respStatus = getResp(respDesc);
				if(RESP_SUCCESS == respStatus) return;
			}
			throw new IOException("Connect timeout, "+getRespDesc(respStatus));
		}
	}
	
	/**
	 * Sends a SOCKS4 CONNECT to a numeric IPv4 destination and accepts only reply code 0x5A.
	 */
	public static class SOCKS4 {
		
		Logger logger = Logger.getLogger(SOCKS4.class);
		
		public final byte VN = 0x4;
		
		public final byte CD = 0x1;
		
		int destPort;
		
		/**
		 * Four address bytes in dotted order, filled by textToNumericFormatIP in connect.
		 */
		byte[] destHost = new byte[4];
		
		byte[] userId = new byte[0];
		
		public static final byte NULL = (byte)0x00;
		
		public static final int RESP_GRANTED = 0x5A; //Request granted
//	     90 to signal that the request is GRANTED. 

		public static final int RESP_REJECTED = 0x5B; //Request rejected or failed
//	     91 to signal that the request is REJECTED or FAILED.

		public static final int RESP_REJECTED_CANNOT_CONNECT = 0x5C; //Request rejected because SOCKS server cannot connect to identd on the Client
//	     92 to signal that the request is rejected because the SOCKS server cannot connect to identd on the client machine.

		public static final int RESP_REJECTED_DEFFERENT_USERID = 0x5D; //request rejected because the Client program and identd report different user-ids
//	     93 to signal that the request is rejected because program and identd report different user-ids.

		public static final int RESP_NONE_RETURN =  -1999;
		
		public static final int RESP_PACK_LENGTH = 8;
		
		private ConnContext connContext;
		
		public SOCKS4(ConnContext connContext) {
			this.connContext = connContext;
		}
		
		/**
		 * The request is VN, CD, the port as two big-endian bytes, four address bytes, the user id
		 * and a closing NUL, so it is 9 bytes plus the user id length. Port 1080 (0x0438) gives
		 * bytes 0x04 and 0x38.
		 */
		private byte[] getRequestPackage() {
			byte[] result = new byte[8+userId.length+1];
			result[0] = VN;
			result[1] = CD;
			result[2] = (byte)(destPort >>> 8 & 0xFF);
			result[3] = (byte)(destPort >>> 0 & 0xFF);
			System.arraycopy(destHost, 0, result, 4, destHost.length);
			System.arraycopy(userId, 0, result, 8, userId.length);
			result[8+userId.length] = NULL;
			return result;
		}
		
		/**
		 * The status is the second byte of the 8-byte reply, widened unsigned so 0x5A compares as
		 * 90.
		 */
		private int getResp(byte[] pack) {
			return pack[1]&0xFF;
		}
		
		public String getRespDesc(int resp) {
			String message  = null;
			switch (resp) {
				case RESP_GRANTED: message = "Request granted";
					break;
				case RESP_REJECTED: message = "Request rejected or failed";
					break;
				case RESP_REJECTED_CANNOT_CONNECT: message = "Request rejected becasue SOCKS server cannot connect to identd on the Client";
					break;
				case RESP_REJECTED_DEFFERENT_USERID: message = "request rejected because the Client program and identd report different user-ids";
					break;
				default: message = "Unknown socks4 proxy connect response, why? socks_resp:"+resp;
			}
			return message;
		}
		
		/**
		 * The destination must be a dotted IPv4 address, since textToNumericFormatIP rejects
		 * anything without exactly four parts. A null proxyUser fails on getBytes before anything
		 * is sent.
		 */
		public void connect(String proxyUser,String destHost, int destPort) throws IOException {
			this.userId = proxyUser.getBytes();
			this.destHost = Proxy.textToNumericFormatIP(destHost);
			this.destPort = destPort;
			connContext.dOut.write(getRequestPackage());
			// Read response from proxy
			byte[] resp = new byte[RESP_PACK_LENGTH];
			int respStatus = RESP_NONE_RETURN;
			final int TRY_COUNT = 100;
			// Waits for all 8 reply bytes. If at least one arrives but fewer than 8, byte 1 is
			// still read from the partly filled buffer, whose unfilled positions stay 0.
			int length = Proxy.read(this.connContext.dIn, resp, TRY_COUNT, resp.length);
			if(length>0) {
				if(logger.isDebugEnabled()) logger.debug(UUIDGenerator.toHexString(resp));
				respStatus = getResp(resp);
				if(RESP_GRANTED == respStatus) return;
			}
			throw new IOException("Connect timeout, "+getRespDesc(respStatus));
		}
	}
	
	
	/**
	 * Runs method negotiation, then an optional username/password login, then a CONNECT by IPv4
	 * address or domain name. It consumes the whole connect reply, so the stream is left at the
	 * start of tunneled data.
	 */
	public static class SOCKS5 {
		
		Logger logger = Logger.getLogger(SOCKS5.class);
		
		// General request 
		public final byte VER = 0x5;
		
		public static final byte METHOD_NO_AUTHENTICATION_REQUIRED = 0x00;
		
		public static final byte METHOD_GSSAPI = 0x01;
		
		public static final byte METHOD_USERNAME_PASSWORD = 0x02;
		
		//0x03 to 0x7F IANA ASSIGNED
		//0x80 to 0xFE RESERVED FOR PRIVATE METHODS
		
		public static final int METHOD_NO_ACCEPTABLE_METHODS = 0xFF;
		//X'FF' NO ACCEPTABLE METHODS
		
		public static final byte[] METHODS;//no authentication, username/password
		static {
			// Index 0 keeps its default 0, METHOD_NO_AUTHENTICATION_REQUIRED, so the offer is no
			// authentication or username/password. NMETHODS is initialized after this block in
			// textual order, so it sees length 2.
			METHODS = new byte[2];
			METHODS[1] = METHOD_USERNAME_PASSWORD;
		}
		
		public static final byte NMETHODS = (byte)METHODS.length; //methods的大小
		
		// General response
		public static final byte METHOD_RESPONSE_PACKAGE_LENGTH = 2;
		
		// Connect request
		//The CONNECT request opens a connection to the specified destination host and port
		public static final byte CD = 0x1;
		
		int destPort;
		
		String destHost;
		
		//Username/Password authentication request 
		byte[] user = new byte[0];
		
		byte[] password = new byte[0];
		
		public static final int RESP_PACK_LENGTH = 8;
		
		private ConnContext connContext;
		
		public static final byte USER_PASSWORD_VER = 0x01;
		
		public static final byte LOGIN_RESPONSE_PACKAGE_LENGTH = 2;
		
		public static final byte LOGIN_SUCCESS = 0x00;
		
		//Connect request or response
		
		//ATYP address type of following address
		public static final byte ATYP_IPV4 = 0x1;
		
		public static final byte ATYP_DOMAINNAME = 0x3;
		
		public static final byte ATYP_IPV6 = 0x4;
		
		public static final byte RSV =  0x00;
		
		public static final byte ATYP_IPV4_LENGTH = 4; 
		
		public static final byte ATYP_IPV6_LENGTH = 16; 
		
		//Connect Response code
		public static final byte REP_CONNECT_SUCCESS = 0x00;
		
		public static final byte REP_CONNECT_GENERAL_FAILURE = 0x01;
		
		public static final byte REP_CONNECT_NOT_ALLOW_BY_RULESET = 0x02;
		
		public static final byte REP_CONNECT_NETWORK_UNREACHABLE = 0x03;
		
		public static final byte REP_CONNECT_HOST_UNREACHABLE = 0x04;
		
		public static final byte REP_CONNECT_CONNECTION_REFUSED = 0x05;
		
		public static final byte REP_CONNECT_TTL_EXPIRED = 0x06;
		
		public static final byte REP_CONNECT_COMMAND_NOT_SUPPORTED = 0x07;
		
		public static final byte REP_CONNECT_ADDRESS_TYPE_NOT_SUPPORTED = 0x08;
		
		public static final byte REP_CONNECT_UNASSIGNED_MIN = 0x09;
		public static final int REP_CONNECT_UNASSIGNED_MAX = 0xFF;
		
		public SOCKS5(ConnContext connContext) {
			this.connContext = connContext;
		}
		
		/**
		 * 0xFF：相应方不接受任何验证方法.
			<NL>0x00：没有验证需求.
			<NL>0x01：通用安全服务应用程序接口(GSSAPI)
			<NL>0x02：用户名/密码(USERNAME/PASSWORD)
			<NL>0x03 to 0x7F：IANA分配
			<NL>0x80 to 0xFE：私人方法保留
		 */
		private byte[] getReqestMethodPackage() {
			//VER | NMETHODS | METHODS
			byte[] result = new byte[2+NMETHODS];
			// With the two offered methods the greeting is 0x05 0x02 0x00 0x02.
			result[0] = VER;
			result[1] = NMETHODS;
			System.arraycopy(METHODS, 0, result, 2, METHODS.length);
			return result;
		}
		
		/**
		 * The server's chosen method is byte 1 of its two-byte reply, widened unsigned so 0xFF
		 * equals METHOD_NO_ACCEPTABLE_METHODS rather than -1.
		 */
		private int getRespMethod(byte[] pack) {
			return pack[1]&0xFF;
		}
		
		//(only way:username/password)
		private byte[] getRequestLoginPackage() {
			// The sub-negotiation is version 0x01, user length, user, password length, password.
			// User "ab" and password "xyz" give 8 bytes: 01 02 'a' 'b' 03 'x' 'y' 'z'. Each length
			// is cast to one byte.
			byte[] result = new byte[2+user.length+1+password.length];
			result[0] = USER_PASSWORD_VER;
			result[1] = (byte)user.length;
			System.arraycopy(user, 0, result, 2, user.length);
			result[2+user.length] = (byte)password.length;
			System.arraycopy(password, 0, result, 2+user.length+1, password.length);
			return result;
		}
		
		private int getRespLogin(byte[] pack) {
			return pack[1]&0xFF;
		}
		
		/**
		 * An IPv4 request is 10 bytes: a 4-byte header, 4 address bytes and 2 port bytes. A domain
		 * request is 7 bytes plus the host length, with one length byte before the name. An
		 * ATYP_IPV6 result reaches the default branch and throws.
		 */
		private byte[] getRequestConnect() {
			byte[] request = new byte[0];
			byte addressType = getAddressType();
			switch (addressType) {
				case ATYP_IPV4:
					//VER | CMD | RSV | ATYP | DST.ADDR | DST.PORT
					request = new byte[6+ATYP_IPV4_LENGTH];//支持IPv4地址(ATYP=0x1); 
					request[0] = VER;
					request[1] = CD;
					request[2] = RSV;
					request[3] = addressType;
					System.arraycopy(Proxy.textToNumericFormatIP(destHost), 0, request, 4, ATYP_IPV4_LENGTH);
					request[4+ATYP_IPV4_LENGTH] = (byte)(destPort >>> 8 & 0xFF);
					request[4+ATYP_IPV4_LENGTH+1] = (byte)(destPort >>> 0 & 0xFF);
					break;
				case ATYP_DOMAINNAME:
					//VER | CMD | RSV | ATYP | DST.ADDR |  | DST.PORT
					request = new byte[6+1+destHost.length()];//支持域名(ATYP=0x3)
					request[0] = VER;
					request[1] = CD;
					request[2] = RSV;
					request[3] = addressType;
					request[4] = (byte)destHost.length(); //domain length
					System.arraycopy(destHost.getBytes(), 0, request, 5, destHost.length());
					request[5+destHost.length()] = (byte)(destPort >>> 8 & 0xFF);
					request[5+destHost.length()+1] = (byte)(destPort >>> 0 & 0xFF);
					break;
					default: throw new IllegalArgumentException("Cannot parsed address, dest host:"+destHost);
			}
			return request;
		}
		
		private int getRespConnect(byte[] pack) {
			return pack[1]&0xFF;
		}
		
		public String getRespConnectDesc(int resp) {
			String message  = null;
			switch (resp) {
				case REP_CONNECT_SUCCESS: message = "Success";
					break;
				case REP_CONNECT_GENERAL_FAILURE: message = "General socks server failure";
					break;
				case REP_CONNECT_NOT_ALLOW_BY_RULESET: message = "Not allow by ruleset";
					break;
				case REP_CONNECT_NETWORK_UNREACHABLE: message = "Network unreachable";
					break;
				case REP_CONNECT_HOST_UNREACHABLE: message = "Host unreachable";
					break;
				case REP_CONNECT_CONNECTION_REFUSED: message = "Connection refused";
					break;
				case REP_CONNECT_TTL_EXPIRED: message = "TTL expired";
					break;
				case REP_CONNECT_COMMAND_NOT_SUPPORTED: message = "Command not supported";
					break;
				case REP_CONNECT_ADDRESS_TYPE_NOT_SUPPORTED: message = "Address type not supported";
					break;
				default: message = "Unknown socks5 proxy connect response, why? socks_resp:"+resp;
			}
			return message;
		}
		
		/**
		 * Any byte that is neither a dot nor a digit marks a domain name, so "mail.local" stops at
		 * 'm'. An all-digit dotted host is typed by its part count: 4 gives IPv4, 6 gives
		 * ATYP_IPV6, and any other count falls back to IPv4, where textToNumericFormatIP rejects
		 * it.
		 */
		private byte getAddressType() {
			byte result = ATYP_IPV4;
			boolean isDomainname = false;
			char dot = '.';
			byte[] destHostBinary = destHost.getBytes();
			for(int i=0;i<destHostBinary.length;i++) {
				if(dot == destHostBinary[i])  continue;
				// The assignment records whether this byte is a non-digit: a digit continues the
				// scan, and the first non-digit ends it with the flag set.
				if(!(isDomainname = !Character.isDigit(destHostBinary[i]))) continue;
				break;
			}
			if(isDomainname) return ATYP_DOMAINNAME;
			String[] temp =  destHost.split("\\.");
			if(temp.length == 4)  return ATYP_IPV4;
			if(temp.length == 6)  return ATYP_IPV6;
			return result;
		}
		
		/**
		 * Both credentials are converted even if the server later picks no authentication, so
		 * neither may be null. Method and login replies have fixed sizes and are read with
		 * readFully, which throws EOFException if the proxy closes early.
		 */
		public void connect(String proxyUser, String proxyPwd, String destHost, int destPort) throws IOException {
			this.user = proxyUser.getBytes();
			this.password = proxyPwd.getBytes();
			this.destHost = destHost;
			this.destPort = destPort;
			connContext.dOut.write(getReqestMethodPackage());
			
			//Accept the pakcages by methods requested.
			byte[] respMethod = new byte[SOCKS5.METHOD_RESPONSE_PACKAGE_LENGTH];
			connContext.dIn.readFully(respMethod);
			int method = getRespMethod(respMethod);
			switch (method) {
				case SOCKS5.METHOD_NO_AUTHENTICATION_REQUIRED:
					break;
				case SOCKS5.METHOD_GSSAPI:
					throw new IOException("Not support authenticate method:GSSAPI");
				case SOCKS5.METHOD_USERNAME_PASSWORD:
					//Trans package with authenticate info.
					connContext.dOut.write(getRequestLoginPackage());
					//Accept the pakcages by authenticater return.
					byte[] respLogin = new byte[LOGIN_RESPONSE_PACKAGE_LENGTH];
					connContext.dIn.readFully(respLogin);
					int loginStatus = getRespLogin(respLogin);
					// The login status is byte 1 of the two-byte reply; any non-zero value aborts
					// before CONNECT is sent.
					if(loginStatus != LOGIN_SUCCESS) throw new IOException("Login socks5 server error, resp:"+loginStatus);
					break;
				case SOCKS5.METHOD_NO_ACCEPTABLE_METHODS:
					throw new IOException("None of the methods listed by the Client are acceptable");
				// Any other method code, such as a private one, goes straight on to CONNECT
				// without authenticating.
				default:
					break;
			}
			
			connContext.dOut.write(getRequestConnect());
			byte[] respConnectHead = new byte[4];// 前四个字节
			// Fills VER, REP, RSV and ATYP, trying up to 101 reads to get all 4 bytes.
			Proxy.read(this.connContext.dIn, respConnectHead, 100, respConnectHead.length);
			//VER REP RSV ATYP BND.ADDR BND.PORT
			//ATYP  
//				o  o  X'01' the address is a version-4 IP address, with a length of 4 octets
//				o  o  X'03' the address field contains a fully-qualified domain name
//      	   o  o  X'04' the address is a version-6 IP address, with a length of 16 octets
			int respConntStatus = getRespConnect(respConnectHead);
			if(respConntStatus == REP_CONNECT_SUCCESS) {
				int dnLength = 0;//byte
				//format as same as ATYP param.
				switch (respConnectHead[3]) {
					case ATYP_IPV4: byte[] respConnectIp4 = new byte[ATYP_IPV4_LENGTH];
						connContext.dIn.readFully(respConnectIp4);
						//ignore
						break;
					case ATYP_DOMAINNAME: dnLength = connContext.dIn.read();
						byte[] respConnectDn = new byte[dnLength];
						connContext.dIn.readFully(respConnectDn);
						//ignore
						break;
					case ATYP_IPV6: byte[] respConnectIp6 = new byte[ATYP_IPV6_LENGTH];
						connContext.dIn.readFully(respConnectIp6);
						//ignore
						break; 
					default:
						break;
				}
				byte[] respConnectDp = new byte[2]; //(last bound port)
				// Drains BND.PORT, the last field of the reply.
				connContext.dIn.readFully(respConnectDp);
				//ignore
				return;
			}
			// Any non-zero REP is reported by name, e.g. 0x05 gives "Connect response error,
			// Connection refused".
			throw new IOException("Connect response error, "+getRespConnectDesc(respConntStatus));
		}
		
		
	}

	/**
	 * Fills buffer from offset 0 until at least mini bytes are in or TRY_COUNT+1 reads have run,
	 * and returns the total. For mini 12, reads of 5 and then 20 bytes return 25 after two tries.
	 * At end of stream read returns -1, so the total stays put and the loop runs through its
	 * remaining tries. A total below mini is only logged, so callers must check the returned
	 * length.
	 */
	private static int read(DataInputStream dIn, byte[] buffer, final int TRY_COUNT, final int mini) throws IOException {
		int length = 0;
		int ii = 0;
		int off = 0;
		do {
			off = length<0 ? 0 : length;
			length = dIn.read(buffer, off, buffer.length-off);
			length = (length<0) ? off : (length+off);
		} while(++ii<= TRY_COUNT && length<mini) ;
		if(logger.isDebugEnabled()) logger.debug("Try accept response count:"+ii+", readed data:"+length+", wish mini:"+mini);
		if(length < mini) 
			logger.warn("Get proxy resp data from i/o fail, wish:"+mini+", actual:"+length);
		return length;
	}

	public static byte[] textToNumericFormatIP(String host) {
		byte[] result = new byte[4];
		//127.0.0.1: 0x7F 0x00 0x00 0x01
		StringTokenizer st = new StringTokenizer(host, ".");
		int ii = 0;
		while (st.hasMoreElements()) {
			result[ii++] = (byte) Integer.parseInt((String) st.nextElement());
		}
		if(ii != 4) 
			throw new IllegalArgumentException("Host address format error! Correct format:xxx.xxx.xxx.xxx");
		return result;
	}
	
	/**
	 * Prints the parsed bytes of the loopback address through UUIDGenerator.toHexString.
	 */
	public static void main(String[] args) {
		System.out.println(UUIDGenerator.toHexString(Proxy.textToNumericFormatIP("127.0.0.1")));
	}

}
