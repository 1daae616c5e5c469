/*
 * Adds to the Proxy base type a flag saying whether authorization is needed and a password, both
 * plain settable properties with no checks.
 */
package net.quatenex.message.proxy;

public class HttpProxy extends Proxy
{
  private boolean needAuthorization;
  private String password;

  public boolean isNeedAuthorization() {
    return this.needAuthorization;
  }

  public void setNeedAuthorization(boolean needAuthorization) {
    this.needAuthorization = needAuthorization;
  }

  public String getPassword() {
    return this.password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
