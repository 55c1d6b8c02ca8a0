package com.avast.crypto

/**
 * A payload that was/should be encrypted. Includes the optional HMAC of the original payload and also the
 * unique identifier of the key that was/should be used for encryption.
 */
abstract class EncryptedPayload[T] {
  def data: T

  def hmac: Option[Array[Byte]]

  def keyId: KeyId

  def sequenceNumber: Long
}

object EncryptedPayload {

  private case class DefaultImpl[T](data: T, hmac: Option[Array[Byte]], keyId: KeyId, sequenceNumber: Long) extends EncryptedPayload[T]

  def apply[T](data: T, hmac: Option[Array[Byte]], keyId: KeyId, sequenceNumber: Long): EncryptedPayload[T] = DefaultImpl[T](data, hmac, keyId, sequenceNumber)
}
