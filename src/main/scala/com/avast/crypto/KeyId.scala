/*
 * Key identifiers wrap raw bytes, created from an array or from a protobuf ByteString, whose
 * toByteArray copies its content into a new array.
 */
package com.avast.crypto

import com.google.protobuf.ByteString

/** An identifier of the encryption [[Key]]. */
abstract class KeyId {
  def bytes: Array[Byte]
}

object KeyId {
  def apply(bytes: Array[Byte]): KeyId = DefaultImpl(bytes)

  def apply(bytes: ByteString): KeyId = DefaultImpl(bytes.toByteArray)

  private case class DefaultImpl(bytes: Array[Byte]) extends KeyId
}
