/*
 * Declares key generation, encryption of byte arrays or wrapped output streams, and decryption;
 * the decrypting side needs a key id and sequence number, given directly or packed by
 * createEncryptedPayload.
 */
package com.avast.crypto

import java.io.OutputStream

trait EncryptionService {

  def generateKey(): Key

  def encrypt(key: Key, payload: Array[Byte]): EncryptedPayload[Array[Byte]]
  def encrypt(keyId: KeyId, payload: Array[Byte]): EncryptedPayload[Array[Byte]]

  def createEncryptingOutputStream(key: Key, decoratee: OutputStream): EncryptedPayload[OutputStream]

  def decrypt(payload: EncryptedPayload[Array[Byte]]): Array[Byte]

  def createDecryptingOutputStream(keyId: KeyId, sequenceNumber: Long, decoratee: OutputStream): OutputStream

  def createEncryptedPayload(encryptedPayload: Array[Byte], keyId: KeyId, sequenceNumber: Long): EncryptedPayload[Array[Byte]]
}
