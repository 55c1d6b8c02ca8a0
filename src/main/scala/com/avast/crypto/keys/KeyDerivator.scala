package com.avast.crypto.keys

import com.google.protobuf.ByteString

trait KeyDerivator {

  /**
    * Generates new unique Key ID appropriate for this key derivator. The generated key is not intended to be used directly for encryption,
    * use `deriveKey` method to derive the encryption key.
    *
    * @return unique Key ID
    */
  def generateNextKeyId(expiration: Long): ByteString

  /**
    * Derives the key from given Key ID.
    *
    * @return derived encryption key
    */
  def deriveKey(keyId: ByteString): ByteString

  /**
    * Determines whether the given key is expired by looking into its content.
    *
    * @return true if the key is expired, otherwise false
    */
  def isExpired(keyId: ByteString): Boolean

  /**
    * Returns expiration date (millis) of the key.
    *
    * @return expiration date
    */
  def getExpiration(keyId: ByteString): Long

}
