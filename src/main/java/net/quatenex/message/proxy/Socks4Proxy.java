/*
 * A Proxy subtype that adds no fields or methods.
 */
package net.quatenex.message.proxy;

public class Socks4Proxy extends Proxy
{
}
