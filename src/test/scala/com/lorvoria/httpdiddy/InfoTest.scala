/*
 * Checks the exact string Info gives for name, version and API.
 */
package com.lorvoria.httpdiddy

import org.junit.Assert._
import org.junit.Test

class InfoTest {
  @Test def namesTheLibrary(): Unit =
    assertEquals("Service: httpdiddy -- 1.0.5 -- API Version: 1", Info.toString)
}
