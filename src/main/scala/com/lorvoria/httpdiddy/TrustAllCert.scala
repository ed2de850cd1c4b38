/*
 * Accepts any certificate chain, client or server: both checks return without throwing, and the
 * accepted-issuers list is empty.
 */
package com.lorvoria.httpdiddy

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class TrustAllCert extends X509TrustManager {

  def getAcceptedIssuers(): Array[X509Certificate] = Array()

  def checkClientTrusted(x509Certificates: Array[X509Certificate], authType: String): Unit = {}

  def checkServerTrusted(x509Certificates: Array[X509Certificate], authType: String): Unit = {}
}
