// Stand-in for WebSphere's SSL helper, a host these machines lack. It is compiled into the test
// classes only, and every SSL config, named or outbound, is the JVM's default SSLContext.
package com.ibm.websphere.ssl

import javax.net.ssl.SSLContext

trait SSLConfigChangeListener

class JSSEHelper {
  def getSSLContext(sslAliasName: String, connectionInfo: java.util.Map[String, String], listener: SSLConfigChangeListener): SSLContext =
    SSLContext.getDefault
}

object JSSEHelper {
  def getInstance(): JSSEHelper = new JSSEHelper
}
