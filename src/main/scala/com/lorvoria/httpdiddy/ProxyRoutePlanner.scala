/*
 * Chooses a proxy for each request. http targets use the http proxy, and https targets use the
 * https proxy when both its host and port are set. Hosts matching the nonProxyHosts pattern, and
 * any other scheme, connect directly.
 */
package com.lorvoria.httpdiddy

import org.apache.http.HttpHost
import org.apache.http.HttpRequest
import org.apache.http.impl.conn.DefaultRoutePlanner
import org.apache.http.protocol.HttpContext
import scalaz.std.option._
import scalaz.syntax.applicative._

class ProxyRoutePlanner(proxyConfig: ProxyConfig) extends DefaultRoutePlanner(null) {

  private val httpProxy: HttpHost = new HttpHost(proxyConfig.httpProxyHost, proxyConfig.httpProxyPort, "http")
  /**
   * None unless both host and port are present; the applicative builder combines the two Options.
   */
  private val httpsProxy: Option[HttpHost] = (proxyConfig.httpsProxyHost |@| proxyConfig.httpsProxyPort)(new HttpHost(_, _, "http"))
  // turn the nonProxyHosts pattern (with * wildcards) into a regex, matched against the whole host name
  private val nonProxyHosts = proxyConfig.nonProxyHosts
    .getOrElse("localhost|127.*|[::1]")
    .replace(".", "\\.")
    .replace("[", "\\[")
    .replace("]", "\\]")
    .replace(":", "\\:")
    .replace("*", ".*")
    .r

  override def determineProxy(target: HttpHost, request: HttpRequest, context: HttpContext): HttpHost = {
    target match {
      case null => null
      case _ =>
        if (!nonProxyHosts.pattern.matcher(target.getHostName).matches) {
          target.getSchemeName.toLowerCase match {
            // A null proxy means a direct route, so https targets connect directly when no https
            // proxy is configured.
            case "https" => httpsProxy.orNull
            case "http" => httpProxy
            case _ => null
          }
        } else {
          null
        }
    }
  }
}
