/*
 * Wraps an X509TrustManager so a failed server-certificate check first runs a callback and then
 * fails as before, while issuer lookup and client checks pass straight through.
 */
package com.lorvoria.httpdiddy

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class ErrorLoggingTrustManager(trustManager: X509TrustManager, onCertError: () => Unit) extends X509TrustManager {

  def getAcceptedIssuers(): Array[X509Certificate] = trustManager.getAcceptedIssuers

  def checkClientTrusted(x509Certificates: Array[X509Certificate], authType: String): Unit = {
    trustManager.checkClientTrusted(x509Certificates, authType)
  }

  def checkServerTrusted(x509Certificates: Array[X509Certificate], authType: String): Unit = {
    try {
      trustManager.checkServerTrusted(x509Certificates, authType)
    } catch {
      // Any exception triggers the callback, and rethrowing it unchanged keeps the handshake
      // failing exactly as the wrapped manager decided.
      case ex: Exception =>
        onCertError()
        throw ex
    }
  }
}
