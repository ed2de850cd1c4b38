/*
 * Tests HttpConfig.load and ProxyConfig.load over settings parsed from strings, checking a full
 * read, the kinds of errors collected, and the rule that trust-all-cert may not be combined with a
 * WebSphere SSL config.
 */
package com.lorvoria.httpdiddy

import com.lorvoria.newton.Newton
import com.typesafe.config.ConfigException._
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scalaz.Success

class HttpConfigTest {
  private def load(settings: String) = HttpConfig.load(Newton(ConfigFactory.parseString(settings)))

  /**
   * Reduces a failure to the set of ConfigException subclasses it holds, so tests compare kinds of
   * error, not messages; a success gives the empty set.
   */
  private def errors(settings: String) = load(settings).fold(_.list.toList.map(_.getClass), _ => Nil).toSet

  private val all = """max-connections = 8, max-connections-per-host = 4, max-redirects = 2, max-retries = 1,
    request-timeout-seconds = 5, trust-all-cert = false, websphere { use-ssl-config = true, ssl-config-name = Outbound }"""

  // The WebSphere stand-in is on the test classpath, so isWebSphere is true.
  @Test def readsEverySetting(): Unit =
    assertEquals(Success(HttpConfig(8, 4, 2, 1, 5, false, true, true, Some("Outbound"))), load(all))

  @Test def reportsMissingAndMistypedSettings(): Unit =
    // Dropping max-connections and writing max-redirects as a word gives two errors at once, so
    // load gathers every error instead of stopping at the first.
    assertEquals(Set(classOf[Missing], classOf[WrongType]), errors(all.replace("max-connections = 8,", "").replace("= 2", "= two")))

  @Test def refusesTrustAllCertWithWebSphereSslConfig(): Unit =
    assertEquals(Set(classOf[BadValue]), errors(all.replace("trust-all-cert = false", "trust-all-cert = true")))

  @Test def readsProxySettings(): Unit = {
    def load(settings: String) = ProxyConfig.load(Newton(ConfigFactory.parseString(settings)))
    assertEquals(Success(ProxyConfig("proxy.test", 3128, Some("tls.test"), Some(3129), Some("*.local"), Some("me"), Some("pw"))),
      load("""http { proxyHost = proxy.test, proxyPort = 3128, nonProxyHosts = "*.local", proxyUser = me, proxyPassword = pw }
        https { proxyHost = tls.test, proxyPort = 3129 }"""))
    // A proxy port without a proxy host fails to load.
    assertTrue(load("http.proxyPort = 3128").isFailure)
  }
}
