package net.quatenex.message.proxy;

/**
 * Adds to Proxy the password that goes with the user name.
 */
public class Socks5Proxy extends Proxy
{
  private String password = "";

  public String getPassword() {
    return this.password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
