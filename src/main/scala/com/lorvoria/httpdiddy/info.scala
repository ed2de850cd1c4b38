/*
 * Holds fixed service name and version strings, joined into one line by toString.
 */
package com.lorvoria.httpdiddy

object Info {
  val version: String = "1.0.5"
  val name: String = "httpdiddy"
  val apiVersion: String = "1"

  override def toString(): String = "Service: " + name + " -- " + version + " -- API Version: " + apiVersion
}
