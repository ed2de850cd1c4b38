/*
 * Tests how Http builds requests and handles responses against local servers. It checks that
 * headers, cookies and form data reach the wire, that bodies are buffered, how HEAD behaves, the
 * response size limits and JSON bodies.
 */
package com.lorvoria.httpdiddy

import java.net.URI

import com.lorvoria.httpdiddy.Servers._
import org.apache.commons.io.IOUtils
import org.apache.http.entity.StringEntity
import org.apache.http.impl.cookie.BasicClientCookie
import org.junit.Assert._
import org.junit.Test

import scalaz.\/-

class HttpTest {
  @Test def sendsAShapedRequestAndBuffersTheResponse(): Unit = withServer(echo) { base =>
    val request = Request.addFormData(Map("f" -> "1"))(Request.addCookies(List(new BasicClientCookie("c", "1")))(
      Request.addHeaders(List("X-A" -> "1", "User-Agent" -> "mine"))(Request.post(new URI(base + "/p")))))
    val response = send(client(""), request)
    val seen = body(response)
    // Reading the entity twice gives the same text, so the response body was buffered rather than
    // streamed.
    assertEquals(seen, body(response))
    // The echo server reports header names in its own casing, hence User-agent, and the expected
    // value shows the caller's User-Agent was replaced.
    for (line <- List("POST /p", "Cookie: c=1", "User-agent: Lorvoria/HTTPdiddy", "X-a: 1", "f=1"))
      assertTrue(seen, seen.split("\n").contains(line))
    val head = send(client(""), Request.head(new URI(base)))
    assertEquals(200, head.getStatusLine.getStatusCode)
    // A HEAD response yields a null entity.
    assertNull(head.getEntity)
  }

  // Bodies of a given size, with a Content-Length or chunked.
  @Test def limitsTheResponseWithOrWithoutContentLength(): Unit = withServer { exchange =>
    // The query gives the body size, at most ten characters; the /chunked path passes length 0, so
    // that body is sent chunked.
    val content = "0123456789".take(exchange.getRequestURI.getQuery.toInt)
    respond(exchange, 200, content, if (exchange.getRequestURI.getPath == "/chunked") 0 else content.length)
  } { base =>
    def get(path: String, size: Int, truncate: Boolean) =
      Http(client(""))(Request.limitResponse(4, truncate)(Request.get(new URI(s"$base/$path?$size")))).unsafePerformSync.map(body)
    for (path <- List("length", "chunked")) {
      // With a limit of 4, a 4-byte body passes, and a 5-byte body fails with
      // BodyTooLargeException unless truncate is set, which cuts it to 0123.
      assertEquals(path, \/-("0123"), get(path, 4, false))
      assertTrue(path, get(path, 5, false).swap.exists(_.isInstanceOf[BodyTooLargeException]))
      assertEquals(path, \/-("0123"), get(path, 5, true))
    }
  }

  @Test def sendsAndReadsJsonBodies(): Unit = withServer { exchange =>
    val json = IOUtils.toString(exchange.getRequestBody, "UTF-8")
    exchange.getResponseHeaders.add("Content-Type", exchange.getRequestHeaders.getFirst("Content-Type"))
    respond(exchange, 200, json, json.length)
  } { base =>
    val response = send(client(""), Request.setBody(Http.toJsonBody(List(1, 2)))(Request.post(new URI(base))))
    assertEquals("application/json; charset=UTF-8", response.getEntity.getContentType.getValue)
    assertEquals(\/-(List(1, 2)), Http.fromJsonBody[List[Int]](response.getEntity))
  }

  @Test def tellsAParseErrorFromADecodeError(): Unit = {
    // The error is itself a disjunction: Left for malformed JSON, Right for well-formed JSON of
    // the wrong type, holding a pair whose second part lists the decode errors.
    assertTrue(Http.fromJsonBody[List[Int]](new StringEntity("[1,")).swap.exists(_.isLeft))
    assertTrue(Http.fromJsonBody[Map[String, Int]](new StringEntity("{\"a\":\"x\"}")).swap.exists(_.exists(_._2.toList.nonEmpty)))
  }
}
