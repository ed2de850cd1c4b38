/*
 * Command-line program that loads the http settings, adds a proxy only when http.proxyHost is set,
 * builds one client and fetches each argument in turn, printing whichever outcome comes back.
 */
package com.lorvoria.httpdiddy

import java.net.URI

import com.lorvoria.newton.Newton
import com.typesafe.config.ConfigFactory
import org.apache.http.util.EntityUtils

/** Sends a GET to each URL given and prints the status line and the body, or the error. */
object Example {
  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.load()
    // valueOr turns the collected config errors into a thrown error, so a bad setting stops the
    // program before any request is sent.
    val httpConfig = HttpConfig.load(Newton(config.getConfig("http"))).valueOr(errors => sys.error(errors.toString))
    val proxyConfig =
      if (config.hasPath("http.proxyHost")) Some(ProxyConfig.load(Newton(config)).valueOr(errors => sys.error(errors.toString)))
      else None
    val client = HttpClient(httpConfig, proxyConfig, HttpClient.onCertError(() => println("certificate rejected")))
    for (url <- args) {
      Http(client)(Request.get(new URI(url))).unsafePerformSync.fold(
        error => println(s"$url: $error"),
        response => println(s"${response.getStatusLine}\n${EntityUtils.toString(response.getEntity)}"))
    }
  }
}
