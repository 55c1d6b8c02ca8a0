package com.avast.crypto

/** A key to encrypt and decrypt actual traffic with.
  *
  *  It's always bound to the [[Key]].
  */
abstract class TrafficKey {
  def bytes: Array[Byte]
  def sequenceNumber: Long
  def originalKey: Key
}

object TrafficKey {
  def apply(bytes: Array[Byte], sequenceNumber: Long, originalKey: Key): TrafficKey = DefaultImpl(bytes, sequenceNumber, originalKey)

  /**
   * Equality compares bytes by reference, so traffic keys with identical byte contents are never
   * equal.
   */
  private case class DefaultImpl(bytes: Array[Byte], sequenceNumber: Long, originalKey: Key) extends TrafficKey
}
