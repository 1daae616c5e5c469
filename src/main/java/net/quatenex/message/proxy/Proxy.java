package net.quatenex.message.proxy;

/**
 * The proxy server to log in through: its host, port and user name. Only its subclasses are
 * supported kinds.
 */
public class Proxy
{
  private String host;
  private int port;
  private String username = "";

  public String getHost() {
    return this.host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return this.port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getUsername() {
    return this.username;
  }

  public void setUsername(String username) {
    this.username = username;
  }
}
