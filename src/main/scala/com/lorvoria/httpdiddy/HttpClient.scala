/*
 * Builds Apache HttpClient instances from HttpConfig and an optional ProxyConfig, with extra
 * settings supplied as Options => Options functions folded over an empty Options. apply picks the
 * TLS socket factory once, from either the JVM trust store (optionally wrapped in
 * ErrorLoggingTrustManager) or a named JSSEHelper configuration, and builds one pooled client that
 * every javaClient call returns. When isWebSphere and webSphereUseSslConfig are set but no config
 * name is given, there is no static client. Each javaClient call then builds a new unpooled client
 * whose SSL context is looked up for the target host and port. makeJavaClient wires socket
 * factories, connection manager, timeouts, credentials, retries and proxy routing for both paths.
 */
package com.lorvoria.httpdiddy

import org.apache.http.impl.client._
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.conn.{DefaultSchemePortResolver, BasicHttpClientConnectionManager, DefaultRoutePlanner, PoolingHttpClientConnectionManager}
import org.apache.http.conn.socket.{PlainConnectionSocketFactory, ConnectionSocketFactory}
import org.apache.http.config.RegistryBuilder
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import javax.net.ssl._
import java.security.KeyStore
import org.apache.http.{HttpHost}
import java.net.{URI}
import java.util
import org.apache.http.conn.HttpClientConnectionManager
import org.apache.http.conn.routing.HttpRoutePlanner
import org.apache.http.auth.{UsernamePasswordCredentials, AuthScope}

sealed trait HttpClient {
    private[httpdiddy] def javaClient(uri: URI): CloseableHttpClient
}

object HttpClient {

  final case class Credentials(host: String, port:Int, userName: String, password:String)

  final case class Options(onCertError: Option[() => Unit], credentials:List[Credentials])

  def apply(
    httpConfig: HttpConfig,
    proxyConfig: Option[ProxyConfig],
    builders:(Options => Options)*
  ) : HttpClient = {

    // create and fold the list of option builder functions
    // over an empty options instance to get the built options

    val options = builders.foldLeft[Options](Options(None, List()))((built, builder) => builder(built))

    // Return the HttpClient instance

    new HttpClient {

      // Evaluated once, when the anonymous instance is created. It is None only on the JSSEHelper
      // path with an empty webSphereSslConfigName, which sends every call to the per-host branch
      // below.
      private val staticJavaClient = {
        val sslConnectionFactory = {
          if (httpConfig.isWebSphere && httpConfig.webSphereUseSslConfig)
            httpConfig.webSphereSslConfigName.map(getWebSphereStaticSSLConnectionFactory)
          else
            Some(getJvmSSLConnectionFactory(httpConfig, options))
        }
        sslConnectionFactory.map(makeJavaClient(_, httpConfig, proxyConfig, options, true))
      }

      def javaClient(uri: URI) = {
        staticJavaClient.getOrElse {
          val port = DefaultSchemePortResolver.INSTANCE.resolve(new HttpHost(uri.getHost, uri.getPort, uri.getScheme))
          // Builds a fresh client with a single-connection manager on each call; nothing here
          // keeps or closes it.
          makeJavaClient(getWebSphereDynamicSSLConnectionFactory(uri.getHost, port), httpConfig, proxyConfig, options, false)
        }
      }
    }
  }

  private def makeJavaClient(
    sslConnectionFactory: SSLConnectionSocketFactory,
    httpConfig: HttpConfig,
    proxyConfig: Option[ProxyConfig],
    options: HttpClient.Options,
    pooling: Boolean
  ) : CloseableHttpClient = {

    // Only these two schemes have a socket factory, so a request with any other scheme cannot
    // connect.
    val connectionFactoryRegistry = RegistryBuilder.create[ConnectionSocketFactory]()
      .register("https", sslConnectionFactory)
      .register("http", new PlainConnectionSocketFactory())
      .build()

    val connectionManager: HttpClientConnectionManager = {
      // The pooled manager serves only the shared static client, capped by maxConnections in total
      // and by maxConnectionsPerRoute for each route.
      if (pooling) {
        val pool = new PoolingHttpClientConnectionManager(connectionFactoryRegistry)
        pool.setMaxTotal(httpConfig.maxConnections)
        pool.setDefaultMaxPerRoute(httpConfig.maxConnectionsPerRoute)
        pool
      } else {
        new BasicHttpClientConnectionManager(connectionFactoryRegistry)
      }
    }

    // One value in seconds drives the socket, connect and pool-lease timeouts. For example,
    // requestTimeoutSeconds 30 gives 30000 ms for each; the Int product overflows above about
    // 2147483 seconds.
    val rc: RequestConfig = RequestConfig.custom()
      .setMaxRedirects(httpConfig.maxRedirects)
      .setSocketTimeout(httpConfig.requestTimeoutSeconds * 1000)
      .setConnectTimeout(httpConfig.requestTimeoutSeconds * 1000)
      .setConnectionRequestTimeout(httpConfig.requestTimeoutSeconds * 1000)
      .build()

    val credsProvider = new BasicCredentialsProvider()
    // Entries are registered in list order, so a later entry with the same host and port replaces
    // an earlier one.
    options.credentials.foreach(
      (credentials:Credentials) =>
        credsProvider.setCredentials(
          new AuthScope(credentials.host, credentials.port),
          new UsernamePasswordCredentials(credentials.userName, credentials.password)
        )
    )

    // Proxy credentials are set after the option credentials, so they win for an identical host
    // and port.
    proxyConfig.foreach(setProxyCredentials(_, credsProvider))

    // The retry handler does not retry requests that were already sent (second argument false).
    // With no proxy, DefaultRoutePlanner(null) falls back to the default scheme port resolver.
    HttpClients.custom()
      .setRetryHandler(new DefaultHttpRequestRetryHandler(httpConfig.maxRetries, false))
      .setConnectionManager(connectionManager)
      .setDefaultRequestConfig(rc)
      .setDefaultCredentialsProvider(credsProvider)
      .setRoutePlanner(proxyConfig.fold[HttpRoutePlanner](new DefaultRoutePlanner(null))(new ProxyRoutePlanner(_)))
      .build()
  }

  private def getJvmSSLConnectionFactory(httpConfig: HttpConfig, options: Options): SSLConnectionSocketFactory = {

    // The context is requested as TLSv1.2, yet prepareSocket below enables TLSv1 through TLSv1.2
    // on each socket.
    val sslContext = SSLContext.getInstance("TLSv1.2")

    val managers: Array[TrustManager] = {
      // This branch replaces the trust managers entirely, so onCertError is never called on it.
      if (httpConfig.trustAllCert) {
        Array(new TrustAllCert())
      } else {
        val tmf: TrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
        // A null KeyStore makes the factory use the JVM's default trust store.
        tmf.init(null.asInstanceOf[KeyStore])
        for (manager <- tmf.getTrustManagers) yield {
          manager match {
            case x509Manager: X509TrustManager => {
              // Only X509 managers are wrapped, and only when an onCertError callback was set; all
              // other managers pass through unchanged.
              options.onCertError.fold(x509Manager: TrustManager)(new ErrorLoggingTrustManager(x509Manager, _))
            }
            case _ => manager
          }
        }
      }
    }

    // No key managers are given, so no client certificate is offered, and the default SecureRandom
    // is used.
    sslContext.init(null, managers, null)
    new SSLConnectionSocketFactory(sslContext) {
      // Runs on each new socket before the handshake and overrides its enabled protocol list.
      override def prepareSocket(socket: SSLSocket) {
        val params: SSLParameters = socket.getSSLParameters()
        params.setProtocols(Array("TLSv1", "TLSv1.1", "TLSv1.2"))
        socket.setSSLParameters(params)
      }
    }
  }

  // WebSphere's JSSEHelper is loaded by reflection
  private def getWebSphereStaticSSLConnectionFactory(configName: String): SSLConnectionSocketFactory = {
    val jsseHelperClass = Class.forName("com.ibm.websphere.ssl.JSSEHelper")
    val jsseHelper = jsseHelperClass.getMethod("getInstance").invoke(null)
    val getSSLContext = jsseHelperClass.getMethod("getSSLContext", classOf[String], classOf[util.Map[String, String]], Class.forName("com.ibm.websphere.ssl.SSLConfigChangeListener"))
    // Passing a config name with a null map and a null listener selects that named configuration,
    // and the static client then shares the resulting context.
    val sslContext = getSSLContext.invoke(jsseHelper, configName, null, null).asInstanceOf[SSLContext]
    new SSLConnectionSocketFactory(sslContext)
  }

  private def getWebSphereDynamicSSLConnectionFactory(host: String, port: Int): SSLConnectionSocketFactory = {
    val jsseHelperClass = Class.forName("com.ibm.websphere.ssl.JSSEHelper")
    val jsseHelper = jsseHelperClass.getMethod("getInstance").invoke(null)
    val getSSLContext = jsseHelperClass.getMethod("getSSLContext", classOf[String], classOf[util.Map[String, String]], Class.forName("com.ibm.websphere.ssl.SSLConfigChangeListener"))
    import scala.collection.JavaConverters._
    // Here connection details replace the config name, so the helper picks the configuration for
    // this outbound endpoint; for example, host api.test and port 443 are passed as strings.
    val connectionInfo = Map(
      "com.ibm.ssl.direction" -> "outbound",
      "com.ibm.ssl.remoteHost" -> host,
      "com.ibm.ssl.remotePort" -> port.toString
    )
    val sslContext = getSSLContext.invoke(jsseHelper, null, connectionInfo.asJava, null).asInstanceOf[SSLContext]
    new SSLConnectionSocketFactory(sslContext)
  }

  /**
   * Later builders win, so a second onCertError replaces the first callback.
   */
  def onCertError(callback:() => Unit): Options => Options =
    (options) => options.copy(onCertError = Some(callback))

  /**
   * Appends to the list, so the order of addCredentials calls decides which entry wins for a
   * repeated host and port.
   */
  def addCredentials(creds:HttpClient.Credentials): Options => Options =
    (options) => options.copy(credentials = options.credentials :+ creds)

  /**
   * Does nothing unless both the proxy user name and the password are set. The same pair is then
   * registered for the http proxy and, when its host and port are present, for the https proxy.
   */
  private def setProxyCredentials(proxyConfig: ProxyConfig, provider: BasicCredentialsProvider) = for {
    userName <- proxyConfig.proxyUserName
    password <- proxyConfig.proxyPassword
  } yield {
    provider.setCredentials(
      new AuthScope(proxyConfig.httpProxyHost, proxyConfig.httpProxyPort),
      new UsernamePasswordCredentials(userName, password))
    for {
      httpsProxyHost <- proxyConfig.httpsProxyHost
      httpsProxyPort <- proxyConfig.httpsProxyPort
    } yield {
      // Hosts are compared case-insensitively, so proxy.local:8080 and PROXY.local:8080 count as
      // one endpoint and are registered only once.
      if (!httpsProxyHost.equalsIgnoreCase(proxyConfig.httpProxyHost) || httpsProxyPort != proxyConfig.httpProxyPort) {
        provider.setCredentials(
          new AuthScope(httpsProxyHost, httpsProxyPort),
          new UsernamePasswordCredentials(userName, password))
      }
    }
  }
}
