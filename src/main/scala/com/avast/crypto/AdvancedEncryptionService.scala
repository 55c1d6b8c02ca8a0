package com.avast.crypto

import java.io.{InputStream, OutputStream}

import com.avast.crypto.streams.HmacOutputStream

/**
 * Adds operations to [[EncryptionService]] to support key pre-sharing architecture and session keys.
 *
 * The idea behind this is following: the client won't share a symmetric "master" key with the server.
 * The client will derive its symmetric "client" key
 * from information that identifies this key ([[KeyId]] - e.g. a device identifier, name, etc.) and
 * its own symmetric "master" key
 * which isn't shared with the server. The server can derive the same "client" key from the information.
 *
 * Each communication can also contain information that can be used for "session key" derivation from "client" key
 * in combination with e.g. sequence number.
 *
 * Thus the master key is never shared and is safe.
 */
trait AdvancedEncryptionService extends EncryptionService {
  /**
   * Derive symmetric client Key from existing parties' identification
   */
  def deriveClientKey(keyId: KeyId): Key

  /**
   * Derive symmetric traffic key for one message from existing client Key
   */
  def deriveTrafficKey(key: Key, sequenceNumber: Option[Long] = None): TrafficKey

  def encrypt(trafficKey: TrafficKey, payload: Array[Byte]): EncryptedPayload[Array[Byte]]

  /**
   * Creates an [[OutputStream]] decorator for encryption of streamed payload.
   * Returns the `OutputStream` together with `EncryptedPayload` instance containing sequence number
   * which must be used for decryption of the payload.
   */
  def createEncryptingOutputStream(trafficKey: TrafficKey, decoratee: OutputStream): EncryptedPayload[OutputStream]

  def decrypt(trafficKey: TrafficKey, payload: EncryptedPayload[Array[Byte]]): Array[Byte]

  def createDecryptingOutputStream(trafficKey: TrafficKey, decoratee: OutputStream): OutputStream

  /**
   * Generates HMAC signature for the payload with the traffic key `key`, payload is supplied as byte array.
   */
  def hmac(key: TrafficKey, payload: Array[Byte]): Array[Byte]

  /**
   * Generates HMAC signature for the payload with the traffic key `key`, payload is supplied as `InputStream` so it can process streamed payloads.
   */
  def hmac(key: TrafficKey, payload: InputStream): Array[Byte]

  /**
   * Creates an [[OutputStream]] decorator that hmacs the payload during writing.
   */
  def createHmacOutputStream(keyId: KeyId, sequenceNumber: Long, decoratee: OutputStream): HmacOutputStream
}
