// Stand-in for com.lorvoria.newton.Newton, the maker's config library, which no registry serves:
// only the reads that httpdiddy calls, over a typesafe Config.
package com.lorvoria.newton

import com.typesafe.config.{Config, ConfigException}
import com.lorvoria.newton.Newton.Fig

import scalaz.Validation
import scalaz.syntax.validation._

final case class Newton(config: Config) {
  def getString(path: String): Fig[String] = read(config.getString(path))
  def getInt(path: String): Fig[Int] = read(config.getInt(path))
  def getBoolean(path: String): Fig[Boolean] = read(config.getBoolean(path))
  def getStringOption(path: String): Fig[Option[String]] = optional(path, getString)
  def getIntOption(path: String): Fig[Option[Int]] = optional(path, getInt)

  // a missing or mistyped key is the ConfigException that typesafe config throws
  private def read[A](value: => A): Fig[A] =
    Validation.fromTryCatchThrowable[A, ConfigException](value).toValidationNel

  private def optional[A](path: String, get: String => Fig[A]): Fig[Option[A]] =
    if (config.hasPath(path)) get(path).map(Some(_)) else None.successNel
}

object Newton {
  type Fig[A] = scalaz.ValidationNel[ConfigException, A]
}
