/*
 * Runs an HTTP request lazily on a scalaz Future and reads the whole response body into memory, so
 * the body can be read more than once. apply builds the Apache request, sends it through the
 * client chosen for its URI, and passes the response to makeEntityRepeatable. That method reads
 * the body through getUnchunkedContents when a positive length is declared, and through
 * getChunkedContents otherwise. Both readers apply the optional limitResponse setting by
 * truncating the body or failing with BodyTooLargeException. Two JSON helpers convert entities to
 * and from argonaut types.
 */
package com.lorvoria
package httpdiddy

import argonaut.{EncodeJson, CursorHistory, DecodeJson, Parse}
import argonaut.Argonaut._
import java.io.IOException
import org.apache.commons.io.IOUtils
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.entity._
import org.apache.http.util.EntityUtils
import org.apache.http.{HttpEntity, HttpResponse}

import scalaz.concurrent.Future
import scalaz.{-\/, \/, \/-}
import scalaz.syntax.std.either._

/**
 * A body over the limit with truncation off ends as this exception; as an IOException it travels
 * on the Throwable left side.
 */
class BodyTooLargeException extends IOException

object Http {

  /** Execute an HTTP request. All responses are read into memory. */
  def apply(client: HttpClient)(request: Request): Future[Throwable \/ HttpResponse] =
    // Nothing runs until the Future is run, and exceptions from execute come back as a left value
    // instead of being thrown.
    Future.delay {
      val (javaRequestBuilder, options) = request.run()
      val javaRequest = javaRequestBuilder.build()
      // setHeader replaces any User-Agent the request already had.
      javaRequest.setHeader("User-Agent", "Lorvoria/HTTPdiddy")
      val javaClient = client.javaClient(javaRequest.getURI()) // lookup appropriate Apache HTTP client
      \/.fromTryCatchNonFatal(javaClient.execute(javaRequest))
        .flatMap(makeEntityRepeatable(_, options))
    }

  private def makeEntityRepeatable(response: CloseableHttpResponse, options: Request.Options): Throwable \/ CloseableHttpResponse =
    // A response with no entity passes through unchanged.
    Option(response.getEntity) map { entity =>

      val contentLength = entity.getContentLength
      val contentBuffer =
        // An unknown length is negative, as with chunked bodies, so that case and zero both go to
        // the stream reader.
        if (contentLength > 0)
          getUnchunkedContents(response, options)
        else
          getChunkedContents(response, options)

      contentBuffer map { contentBytes =>
        val repeatableEntity = new ByteArrayEntity(contentBytes)
        repeatableEntity.setContentType(entity.getContentType)
        repeatableEntity.setContentEncoding(entity.getContentEncoding)
        response.setEntity(repeatableEntity)
        response
      } leftMap { t =>
        IOUtils.closeQuietly(response)
        t
      }
    } getOrElse \/-(response)

  private def getUnchunkedContents(response: CloseableHttpResponse, options: Request.Options): Throwable \/ Array[Byte] = {
    val entity = response.getEntity
    val contentLength = entity.getContentLength
    options.limitResponse match {
      // With limit 100 and a declared length of 500, this fails without reading any of the body.
      case Some((limit, false)) if limit < contentLength =>
        -\/(new BodyTooLargeException)

      case Some((limit, true)) if limit < contentLength => /* truncate */
        \/.fromTryCatchNonFatal {
          // Only limit bytes are read, then the response is closed so the rest is dropped.
          val buffer = IOUtils.toByteArray(entity.getContent, limit)
          IOUtils.closeQuietly(response)
          buffer
        }

      case _ =>
        \/.fromTryCatchNonFatal(EntityUtils.toByteArray(entity))
    }
  }

  private def getChunkedContents(response: CloseableHttpResponse, options: Request.Options): Throwable \/ Array[Byte] = {
    val entity = response.getEntity
    options.limitResponse match {
      case Some((limit, truncate)) => {
        val input = entity.getContent
        // Limit 100 gives a 101-byte buffer.
        val buffer = Array.fill[Byte](limit + 1)(0)
        \/.fromTryCatchNonFatal {
          try {
            IOUtils.read(input, buffer)
          } finally {
            IOUtils.closeQuietly(input)
          }
        } flatMap { length =>
          // One byte past the limit is read to tell a body of exactly limit bytes from a longer one.
          if (length <= limit) {
            // With limit 100, a 100-byte stream returns length 100 and is kept whole. A longer
            // stream fills all 101 bytes, so it is truncated or rejected.
            \/-(java.util.Arrays.copyOf(buffer, length))
          } else if (truncate) {
            IOUtils.closeQuietly(response)
            \/-(java.util.Arrays.copyOf(buffer, limit))
          } else
            -\/(new BodyTooLargeException)
        }
      }
      // With no limit set, the whole entity is read.
      case _ =>
        \/.fromTryCatchNonFatal(EntityUtils.toByteArray(entity))
    }
  }

  def fromJsonBody[A : DecodeJson](body: HttpEntity): String \/ (String, CursorHistory) \/ A =
    // The outer left holds a JSON parse error; the inner left holds a decode message with its
    // cursor history.
    Parse.decode[A](EntityUtils.toString(body)).disjunction.leftMap(_.disjunction)

  def toJsonBody[A : EncodeJson](data: A): HttpEntity =
    new StringEntity(data.asJson.toString(), ContentType.APPLICATION_JSON)
}
