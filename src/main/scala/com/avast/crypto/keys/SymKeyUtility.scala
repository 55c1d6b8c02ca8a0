package com.avast.crypto.keys

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SymKeyUtility {
  private val Algorithm = "HmacSHA256"

  /**
   * One-way derivation of a 32-byte key for one message: HmacSHA256 keyed with `key` over the
   * 8-byte sequence number.
   */
  def deriveKey(key: Array[Byte], sequenceNumber: Long): Array[Byte] = {
    val mac = Mac.getInstance(Algorithm)
    mac.init(new SecretKeySpec(key, Algorithm))
    mac.doFinal(ByteBuffer.allocate(8).putLong(sequenceNumber).array())
  }
}
