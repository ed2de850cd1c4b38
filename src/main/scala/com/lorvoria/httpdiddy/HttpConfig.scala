/*
 * Reads HTTP client and proxy settings from a Newton config into two case classes, combining each
 * key's Fig result with scalaz's applicative builder. HttpConfig.load first rejects one
 * conflicting setting combination, and only then builds the full HttpConfig.
 */
package com.lorvoria.httpdiddy

import com.lorvoria.newton.Newton
import com.lorvoria.newton.Newton.Fig
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigException.BadValue

import scalaz.syntax.applicative._
import scalaz.{-\/, NonEmptyList}
import scala.util.Try

final case class ProxyConfig(httpProxyHost: String,
                             httpProxyPort: Int,
                             httpsProxyHost: Option[String],
                             httpsProxyPort: Option[Int],
                             nonProxyHosts: Option[String],
                             proxyUserName: Option[String],
                             proxyPassword: Option[String])

object ProxyConfig {
  /**
   * The proxy host and port are read with plain getters, the other five keys with the Option
   * getters. Values reach ProxyConfig.apply in builder order, so that order must match the field
   * order.
   */
  def load(config: Newton): Fig[ProxyConfig] =
    (config.getString("http.proxyHost") |@|
      config.getInt("http.proxyPort") |@|
      config.getStringOption("https.proxyHost") |@|
      config.getIntOption("https.proxyPort") |@|
      config.getStringOption("http.nonProxyHosts") |@|
      config.getStringOption("http.proxyUser") |@|
      config.getStringOption("http.proxyPassword"))(ProxyConfig.apply)

}

final case class HttpConfig(maxConnections: Int,
                            maxConnectionsPerRoute: Int,
                            maxRedirects: Int,
                            maxRetries: Int,
                            requestTimeoutSeconds: Int,
                            trustAllCert: Boolean,
                            isWebSphere: Boolean,
                            webSphereUseSslConfig: Boolean,
                            webSphereSslConfigName: Option[String])

object HttpConfig {
  /**
   * trust-all-cert, the WebSphere class check and websphere.use-ssl-config are joined with &&. For
   * example, true, true, true yields one BadValue, while true, false, true goes on to build the
   * config. The nine values feed HttpConfig.apply in field order. The WebSphere check is lifted
   * with pure, so it cannot fail.
   */
  def load(config: Newton): Fig[HttpConfig] = {
    val maxConns               = config.getInt("max-connections")
    // The max-connections-per-host key fills the maxConnectionsPerRoute field.
    val maxConnsPerHost        = config.getInt("max-connections-per-host")
    val maxRedirects           = config.getInt("max-redirects")
    val maxRetries             = config.getInt("max-retries")
    val requestTimeout         = config.getInt("request-timeout-seconds")
    val trustAllCert           = config.getBoolean("trust-all-cert")
    // WebSphere is detected by the presence of its SSL helper class on the classpath
    val isWebSphere            = Try(Class.forName("com.ibm.websphere.ssl.JSSEHelper")).isSuccess.pure[Fig]
    val webSphereUseSslConfig  = config.getBoolean("websphere.use-ssl-config")
    val webSphereSslConfigName = config.getStringOption("websphere.ssl-config-name")
    (trustAllCert |@| isWebSphere |@| webSphereUseSslConfig)(_ && _ && _).disjunctioned(_ flatMap {
      case true  => -\/(NonEmptyList[ConfigException](new BadValue("http.trust-all-cert", "trust-all-cert=true not valid when using WebSphere SSL configuration")))
      case false => (maxConns |@| maxConnsPerHost |@| maxRedirects |@| maxRetries |@| requestTimeout |@| trustAllCert |@| isWebSphere |@| webSphereUseSslConfig |@| webSphereSslConfigName)(HttpConfig.apply).disjunction
    })
  }
}
