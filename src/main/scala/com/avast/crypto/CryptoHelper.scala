package com.avast.crypto

object CryptoHelper {
  /** The AES block size; every IV has this length. */
  val IV_LENGTH = 16

  /** The length of an HmacSHA1 result. */
  val HMAC_LENGTH = 20
}
