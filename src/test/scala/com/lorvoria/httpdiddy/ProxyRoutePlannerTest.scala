package com.lorvoria.httpdiddy

import java.io.{BufferedReader, InputStreamReader}
import java.net.{InetAddress, ServerSocket, URI}

import com.lorvoria.httpdiddy.Servers._
import com.sun.net.httpserver.HttpExchange
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class ProxyRoutePlannerTest {
  // An http proxy that asks for credentials, then answers with the request as it saw it.
  private def proxy(exchange: HttpExchange): Unit =
    if (exchange.getRequestHeaders.containsKey("Proxy-Authorization")) echo(exchange)
    else {
      exchange.getResponseHeaders.add("Proxy-Authenticate", "Basic realm=\"proxy\"")
      respond(exchange, 407, "", -1)
    }

  @Test def sendsHttpThroughTheHttpProxyAndHttpsThroughTheHttpsProxy(): Unit = withServer(proxy) { base =>
    // The https proxy refuses the tunnel it is asked for, and tells what it was asked.
    val httpsProxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    val asked = Future {
      val socket = httpsProxy.accept()
      val line = new BufferedReader(new InputStreamReader(socket.getInputStream)).readLine()
      socket.getOutputStream.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes)
      socket.close()
      line
    }
    val httpProxy = new URI(base)
    val c = HttpClient(httpConfig(""), Some(ProxyConfig(httpProxy.getHost, httpProxy.getPort,
      Some("127.0.0.1"), Some(httpsProxy.getLocalPort), None, Some("user"), Some("secret"))))
    val seen = body(send(c, Request.get(new URI("http://example.test/x"))))
    assertTrue(seen, seen.startsWith("GET http://example.test/x\n"))
    assertTrue(seen, seen.contains("\nProxy-authorization: Basic dXNlcjpzZWNyZXQ=\n"))
    assertEquals(403, send(c, Request.get(new URI("https://example.test/x"))).getStatusLine.getStatusCode)
    assertEquals("CONNECT example.test:443 HTTP/1.1", Await.result(asked, 10.seconds))
    httpsProxy.close()
  }

  // The server plays the proxy: a host in nonProxyHosts goes direct, one that only contains such a name does not.
  @Test def hostsInNonProxyHostsGoDirect(): Unit = withServer(echo) { base =>
    val proxy = new URI(base)
    val c = HttpClient(httpConfig(""), Some(ProxyConfig(proxy.getHost, proxy.getPort, None, None, None, None, None)))
    assertTrue(body(send(c, Request.get(new URI(base + "/x")))).startsWith("GET /x\n"))
    assertTrue(body(send(c, Request.get(new URI("http://mylocalhost.test/x")))).startsWith("GET http://mylocalhost.test/x\n"))
  }
}
