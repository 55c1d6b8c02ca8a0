/*
 * Keys pair an id with raw bytes and an expiration, and are built only through the companion's
 * apply over a private case class.
 */
package com.avast.crypto

abstract class Key {
  def id: KeyId
  def bytes: Array[Byte]
  def expiration: Long
}

object Key {
  def apply(id: KeyId, bytes: Array[Byte], expiration: Long): Key = DefaultImpl(id, bytes, expiration)

  private case class DefaultImpl(id: KeyId, bytes: Array[Byte], expiration: Long) extends Key
}
