/*
 * JUnit tests of HttpClient options against local servers from Servers. They cover credentials
 * offered after a 401 challenge, certificate handling with trust-all-cert compared with the JVM
 * trust store, and whether a WebSphere SSL config gives a pooled client.
 */
package com.lorvoria.httpdiddy

import java.net.URI
import javax.net.ssl.SSLHandshakeException

import com.lorvoria.httpdiddy.Servers._
import org.junit.Assert._
import org.junit.Test

class HttpClientTest {
  @Test def offersCredentialsToAServerThatAsks(): Unit = withServer { exchange =>
    Option(exchange.getRequestHeaders.getFirst("Authorization")) match {
      case Some(authorization) => respond(exchange, 200, authorization, authorization.length)
      case None =>
        exchange.getResponseHeaders.add("WWW-Authenticate", "Basic realm=\"test\"")
        // Length -1 sends no body, so the 401 carries only the challenge header that makes the
        // client retry with credentials.
        respond(exchange, 401, "", -1)
    }
  } { base =>
    val uri = new URI(base)
    val response = send(client("", HttpClient.addCredentials(HttpClient.Credentials("127.0.0.1", uri.getPort, "user", "secret"))), Request.get(uri))
    assertEquals("Basic dXNlcjpzZWNyZXQ=", body(response))
  }

  @Test def trustAllCertAcceptsASelfSignedServer(): Unit = withServer(echo, tls = true) { base =>
    assertEquals(200, send(client("trust-all-cert = true"), Request.get(new URI(base))).getStatusLine.getStatusCode)
  }

  @Test def theJvmTrustStoreRejectsASelfSignedServerAndOnCertErrorIsCalled(): Unit = withServer(echo, tls = true) { base =>
    var called = false
    val result = Http(client("", HttpClient.onCertError(() => called = true)))(Request.get(new URI(base))).unsafePerformSync
    // The handshake failure is the Left of the result, and swap lets exists test it.
    assertTrue(result.toString, result.swap.exists(_.isInstanceOf[SSLHandshakeException]))
    assertTrue(called)
  }

  @Test def webSphereSslConfigNamedIsPooledElseAClientPerRequest(): Unit = withServer(echo) { base =>
    val uri = new URI(base)
    val named = client("websphere { use-ssl-config = true, ssl-config-name = Outbound }")
    val perRequest = client("websphere.use-ssl-config = true")
    // Two calls for the same URI give the same javaClient only when an SSL config name is set.
    assertSame(named.javaClient(uri), named.javaClient(uri))
    assertNotSame(perRequest.javaClient(uri), perRequest.javaClient(uri))
    for (c <- List(named, perRequest)) assertEquals(200, send(c, Request.get(uri)).getStatusLine.getStatusCode)
  }
}
