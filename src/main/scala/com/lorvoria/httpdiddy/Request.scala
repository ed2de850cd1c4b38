package com.lorvoria.httpdiddy

import java.net.{IDN, URI}

import org.apache.http.HttpEntity
import org.apache.http.client.methods._
import org.apache.http.client.utils.URIBuilder
import org.apache.http.cookie.Cookie
import org.apache.http.impl.cookie.DefaultCookieSpec
import org.apache.http.message.{BasicHeader, BasicNameValuePair}

import scalaz._
import Scalaz._

import scala.util.Try

/**
 * Representation of an HTTP request. An instance defines an HTTP request along with various modifiers,
 *  for eg: headers to add. 
 */
final case class Request private[httpdiddy](run: () => (RequestBuilder, Request.Options)) { self =>
  private def addBuilder(next: ((RequestBuilder, Request.Options)) => (RequestBuilder, Request.Options)): Request = {
    // The chain runs again on every call to run, applying modifiers in the order they were added.
    Request(() => next(self.run()))
  }
}

object Request {
  import scala.collection.JavaConverters._

  /** 
   * Various options specific to how we wish to issue a request, that do not concern the underlying Apache library.
   *
   *  @param limitResponse  Maximum number of bytes to read before abandoning download. 
   *  `None` is unlimited. `Some((n, false))` is a hard limit, returning an error if exceeded.
   *  `Some((n, true))` will truncate the response to `n` characters after it's been downloaded.
   *  
   */
  final case class Options(limitResponse: Option[(Int, Boolean)])

  private def basic(builder: RequestBuilder): Request = {
    // Each run starts from a fresh copy, so running the same Request again sends the same request.
    val request = builder.build()
    Request(() => (RequestBuilder.copy(request), Options(None)))
  }

  def get(uri: URI): Request = basic(RequestBuilder.get(escapeIDN(uri)))
  def head(uri: URI): Request = basic(RequestBuilder.head(escapeIDN(uri)))
  def post(uri: URI): Request = basic(RequestBuilder.post(escapeIDN(uri)))

  /** Convert the domain name to ACE format if possible. */
  private def escapeIDN(uri: URI): URI = {
    // toURL throws for a non-absolute URI or unknown scheme; this sits outside the Try, so get,
    // head and post propagate it.
    val url = uri.toURL()
    val host = url.getHost()
    
    if (host == null) {
      uri
    } else {
      // If the host isn't valid for IDN or the rebuilt URI won't parse, the original URI is kept.
      Try {
        new URIBuilder(uri).setHost(IDN.toASCII(host)).setPort(url.getPort()).build()
      }.getOrElse(uri)
    }
  }

  def addHeaders(headers: List[(String, String)])(req: Request): Request = req addBuilder (_ leftMap { builder =>
    // Adds rather than replaces, so a repeated name yields several headers.
    headers.map(h => new BasicHeader(h._1, h._2)).foldLeft(builder)((b, h) => b.addHeader(h))
  })

  def addCookies(cookies: List[Cookie])(req: Request): Request = req addBuilder (_ leftMap {
    // Skipped because formatCookies rejects an empty list.
    case builder if cookies.isEmpty => builder
    case builder =>
      new DefaultCookieSpec().
        formatCookies(cookies.asJava).
        asScala.
        toList.
        foldLeft(builder) { (b, h) => b.addHeader(h) }
  })

  def addFormData(formData: Map[String, String])(req: Request): Request = req addBuilder (_ leftMap { builder =>
    formData.map(p => new BasicNameValuePair(p._1, p._2)).foldLeft(builder)((b, p) => b.addParameter(p))
  })

  def setBody(body: HttpEntity)(req: Request): Request = req addBuilder (_ leftMap (_ setEntity body))

  /**
   * A later call replaces an earlier limit.
   */
  def limitResponse(limit: Int, truncate: Boolean)(req: Request): Request = req addBuilder (_ rightMap (_.copy(limitResponse = Some((limit, truncate)))))
}
