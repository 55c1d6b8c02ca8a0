package com.avast.crypto

import java.io.{InputStream, OutputStream}
import java.security.SecureRandom
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}

import com.avast.crypto.common.Utils

/**
 * AES/CBC/PKCS5Padding. The payload forms lay out the IV first, then the ciphertext, as the
 * encrypting and decrypting streams of [[AesEncryptionService]] do.
 */
object PayloadCipher {
  val IV_LENGTH = CryptoHelper.IV_LENGTH

  object OpMode {
    val ENCRYPT_MODE = Cipher.ENCRYPT_MODE
    val DECRYPT_MODE = Cipher.DECRYPT_MODE
  }

  private val random = new SecureRandom()

  /** Streams `in` through the cipher to `out`. */
  def cipher(key: Array[Byte], mode: Int, in: InputStream, out: OutputStream, iv: Array[Byte]): Unit = {
    val cipher = init(key, mode, iv)
    Utils.drain(in)(chunk => Option(cipher.update(chunk)).foreach(out.write))
    out.write(cipher.doFinal())
  }

  /**
   * With a null output returns the size the output needs; otherwise writes a random IV followed by
   * the ciphertext of the first `length` bytes of payload and returns how many bytes it wrote.
   */
  def encrypt(key: Array[Byte], payload: Array[Byte], length: Int, output: Array[Byte]): Int = {
    val iv = new Array[Byte](IV_LENGTH)
    if (output != null) random.nextBytes(iv)
    val cipher = init(key, OpMode.ENCRYPT_MODE, iv)

    if (output == null) {
      IV_LENGTH + cipher.getOutputSize(length)
    } else {
      System.arraycopy(iv, 0, output, 0, IV_LENGTH)
      IV_LENGTH + cipher.doFinal(payload, 0, length, output, IV_LENGTH)
    }
  }

  /**
   * The reverse of encrypt for the first `length` bytes of data: with a null output returns an upper
   * bound of the plaintext size; otherwise writes the plaintext and returns its length.
   */
  def decrypt(key: Array[Byte], data: Array[Byte], length: Int, output: Array[Byte]): Int = {
    val cipher = init(key, OpMode.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH))

    if (output == null) cipher.getOutputSize(length - IV_LENGTH)
    else cipher.doFinal(data, IV_LENGTH, length - IV_LENGTH, output, 0)
  }

  private def init(key: Array[Byte], mode: Int, iv: Array[Byte]): Cipher = {
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv))
    cipher
  }
}
