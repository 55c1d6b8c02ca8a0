/*
 * Decrypts bytes on their way to decoratee. The first ivLength bytes written are held back as the
 * IV. Once the IV is complete, cipher is set to decrypt mode with cipherKey and that IV, and a
 * CipherOutputStream over decoratee takes every later byte. Until then, writes only fill ivBuffer
 * and flush does nothing.
 */
package com.avast.crypto.streams

import java.io.OutputStream

import com.avast.crypto.common.Utils
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}
import javax.crypto.{Cipher, CipherOutputStream}

class DecryptingOutputStream(cipher: Cipher, cipherKey: SecretKeySpec, ivLength: Int, decoratee: OutputStream) extends OutputStream {
  private var initialized: Boolean = false
  /**
   * Stays null until initialized turns true, and every use of it is guarded by that flag.
   */
  private var os: CipherOutputStream = _
  private val ivBuffer: Array[Byte] = new Array[Byte](ivLength)
  private var ivRead: Int = 0

  def write(b: Int): Unit = {
    // Single bytes that arrive before the IV is complete go through the array path, so they count
    // toward ivBuffer.
    if (!initialized) write(Array[Byte](b.toByte))
    else os.write(b)
  }

  override def write(b: Array[Byte]): Unit = write(b, 0, b.length)

  override def write(b: Array[Byte], off: Int, len: Int): Unit = {
    if (!initialized) {
      // only the requested part of the array is written
      val data = b.slice(off, off + len)
      val stillNeedBytes = ivLength - ivRead
      val ivBytes = if (data.length >= stillNeedBytes) Utils.trimArray(data, stillNeedBytes) else data

      System.arraycopy(ivBytes, 0, ivBuffer, ivRead, ivBytes.length)
      ivRead += ivBytes.length

      if (ivRead == ivLength) {
        cipher.init(Cipher.DECRYPT_MODE, cipherKey, new IvParameterSpec(ivBuffer))
        os = new CipherOutputStream(decoratee, cipher)
        // For example, with ivLength 16, ivRead 10 and a 20-byte write, stillNeedBytes is 6. Those
        // 6 bytes complete the IV, and the other 14 are decrypted here.
        if (data.length > stillNeedBytes) { // the `data` array contains also some data - decrypt them
          val leftoverSize = data.length - stillNeedBytes
          val leftOver = new Array[Byte](leftoverSize)
          System.arraycopy(data, stillNeedBytes, leftOver, 0, leftoverSize)
          os.write(leftOver)
        }

        initialized = true
      }
    } else {
      os.write(b, off, len)
    }
  }

  override def flush(): Unit = if (initialized) os.flush()

  /**
   * Before the full IV has arrived there is no cipher stream, so decoratee is closed directly.
   */
  override def close(): Unit = if (initialized) os.close() else decoratee.close()
}
