/*
 * Tests request behaviour: running one Task again sends an identical request, a non-ASCII host
 * goes out in its ASCII form, and an empty cookie list adds no header.
 */
package com.lorvoria.httpdiddy

import java.net.URI

import com.lorvoria.httpdiddy.Servers._
import org.junit.Assert._
import org.junit.Test

class RequestTest {
  @Test def runningTheSameRequestAgainSendsTheSameRequest(): Unit = withServer(echo) { base =>
    val request = Request.addFormData(Map("f" -> "1"))(Request.addHeaders(List("X-A" -> "1", "User-Agent" -> "mine"))(Request.post(new URI(base))))
    val future = Http(client(""))(request)
    // The same Task is run twice, and equal echoed bodies show that headers and form data are not
    // added again on the second run.
    val first = future.unsafePerformSync.map(body)
    assertEquals(first, future.unsafePerformSync.map(body))
  }

  // The server plays the proxy, so it sees the host the request names.
  @Test def sendsAnIdnHostInAceForm(): Unit = withServer(echo) { base =>
    val proxy = new URI(base)
    val c = HttpClient(httpConfig(""), Some(ProxyConfig(proxy.getHost, proxy.getPort, None, None, None, None, None)))
    val seen = body(send(c, Request.get(new URI("http://bücher.test:8080/x"))))
    // The expected host is the IDNA ASCII encoding of the name, with the port kept.
    assertTrue(seen, seen.startsWith("GET http://xn--bcher-kva.test:8080/x\n"))
  }

  @Test def anEmptyCookieListAddsNoCookie(): Unit = withServer(echo) { base =>
    assertFalse(body(send(client(""), Request.addCookies(Nil)(Request.get(new URI(base))))).contains("Cookie"))
  }
}
