package com.lorvoria.httpdiddy

import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import com.lorvoria.newton.Newton
import com.sun.net.httpserver._
import com.typesafe.config.ConfigFactory
import org.apache.commons.io.IOUtils
import org.apache.http.HttpResponse
import org.apache.http.util.EntityUtils

import scala.collection.JavaConverters._

/** Servers on 127.0.0.1 for the tests, and clients made as a caller makes them. */
object Servers {

  /** Runs test with the base URL of a server that answers every request with handler. */
  def withServer[A](handler: HttpExchange => Unit, tls: Boolean = false)(test: String => A): A = {
    val address = new InetSocketAddress("127.0.0.1", 0)
    val server = if (tls) {
      val keyStore = KeyStore.getInstance("PKCS12")
      keyStore.load(getClass.getResourceAsStream("/localhost.p12"), "changeit".toCharArray)
      val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      keys.init(keyStore, "changeit".toCharArray)
      val context = SSLContext.getInstance("TLSv1.2")
      context.init(keys.getKeyManagers, null, null)
      val https = HttpsServer.create(address, 0)
      https.setHttpsConfigurator(new HttpsConfigurator(context))
      https
    } else HttpServer.create(address, 0)
    server.createContext("/", new HttpHandler {
      def handle(exchange: HttpExchange): Unit = try handler(exchange) finally exchange.close()
    })
    server.start()
    try test(s"${if (tls) "https" else "http"}://127.0.0.1:${server.getAddress.getPort}") finally server.stop(0)
  }

  /** length 0 sends the body chunked, -1 sends none. */
  def respond(exchange: HttpExchange, status: Int, body: String, length: Long): Unit = {
    exchange.sendResponseHeaders(status, length)
    exchange.getResponseBody.write(body.getBytes("UTF-8"))
  }

  /** Answers with the request as the server saw it: its line, its headers in order of name, its body. */
  def echo(exchange: HttpExchange): Unit = {
    val headers = exchange.getRequestHeaders.asScala.toList.sortBy(_._1).map { case (name, values) => s"$name: ${values.asScala.mkString(", ")}" }
    val request = ((s"${exchange.getRequestMethod} ${exchange.getRequestURI}" :: headers) :+ IOUtils.toString(exchange.getRequestBody, "UTF-8")).mkString("\n")
    respond(exchange, 200, request, request.getBytes("UTF-8").length)
  }

  /** The settings in reference.conf, with the ones given over them. */
  def httpConfig(settings: String): HttpConfig =
    HttpConfig.load(Newton(ConfigFactory.parseString(settings).withFallback(ConfigFactory.load().getConfig("http")))).valueOr(e => throw e.head)

  def client(settings: String, builders: (HttpClient.Options => HttpClient.Options)*): HttpClient =
    HttpClient(httpConfig(settings), None, builders: _*)

  def send(client: HttpClient, request: Request): HttpResponse = Http(client)(request).unsafePerformSync.valueOr(throw _)

  def body(response: HttpResponse): String = EntityUtils.toString(response.getEntity)
}
