/*
 * Encrypts and decrypts byte arrays and streams with AES in CBC mode. Each message uses a one-time
 * traffic key built from a client key and a sequence number. Client keys come from the configured
 * keyDerivator, either newly generated with an expiration or derived again from a KeyId. The
 * sequence number travels in each EncryptedPayload so the receiver can rebuild the same traffic
 * key. Byte arrays go through PayloadCipher, while streams use a JCE Cipher whose random IV is
 * written before the ciphertext, and an HmacSHA1 of the plaintext is checked on decrypt when
 * present.
 */
package com.avast.crypto

import java.io._
import java.security.{MessageDigest, SecureRandom}
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}
import javax.crypto.{Cipher, CipherOutputStream, Mac}

import com.avast.crypto.exceptions._
import com.avast.crypto.keys._
import com.avast.crypto.streams.{DecryptingOutputStream, HmacOutputStream}
import com.avast.syringe.config.ConfigProperty
import com.google.protobuf.ByteString

class AesEncryptionService() extends AdvancedEncryptionService {

  val AesAlgorithm = "AES/CBC/PKCS5Padding"
  val HmacAlgorithm = "HmacSHA1"
  val KeySpec = "AES"

  val IvLength = CryptoHelper.IV_LENGTH
  val HmacLength = CryptoHelper.HMAC_LENGTH

  /**
   * Stays null until injected; every method that generates a key, derives a client key or reads an
   * expiration goes through it.
   */
  @ConfigProperty
  private var keyDerivator: KeyDerivator = _

  /**
   * Milliseconds added to the current time to form a generated key's expiration; 24 * 60 * 60 *
   * 1000 = 86,400,000, one day.
   */
  @ConfigProperty(optional = true)
  private var defaultExpiration: Long = 24 * 60 * 60 * 1000 // 1 DAY default
  /**
   * Starts at the current epoch millisecond count and goes up by one on each draw. The AtomicLong
   * keeps concurrent callers on one instance from getting the same sequence number.
   */
  @ConfigProperty(optional = true)
  private val sequenceGenerator = new AtomicLong(System.currentTimeMillis())
  @ConfigProperty(optional = true)
  private val secureRandom = new SecureRandom()

  override def generateKey(): Key = {
    // Computed once so the key id and the returned Key carry the same expiration.
    val expiration = System.currentTimeMillis() + defaultExpiration

    val keyId = keyDerivator.generateNextKeyId(expiration)
    val keyBytes = keyDerivator.deriveKey(keyId)

    Key(KeyId(keyId.toByteArray), keyBytes.toByteArray, expiration)
  }

  override def deriveClientKey(keyId: KeyId): Key = {
    // The expiration is read back from the key id bytes instead of being stored here.
    Key(keyId, deriveSymmetricKeyFromId(keyId), keyDerivator.getExpiration(keyId.bytes))
  }

  /**
   * Passing the sender's number lets a receiver rebuild the same traffic key; None draws a new
   * number from sequenceGenerator.
   */
  override def deriveTrafficKey(key: Key, sequenceNumber: Option[Long] = None): TrafficKey = {
    val seqNum = sequenceNumber match {
      case Some(n) => n
      case None => sequenceGenerator.incrementAndGet()
    }

    TrafficKey(
      deriveOneTimeTrafficKey(key.bytes, seqNum),
      seqNum,
      key
    )
  }

  override def encrypt(key: Key, payload: Array[Byte]): EncryptedPayload[Array[Byte]] = {
    val sequenceNumber = sequenceGenerator.incrementAndGet()

    val derivedKey = deriveOneTimeTrafficKey(key.bytes, sequenceNumber)
    // The ascription makes the implicit byteArray2InputStream wrap the plaintext, so the HMAC
    // covers the plaintext, not the ciphertext.
    val computedHmac = computeHmac(derivedKey, payload: InputStream)
    val encryptedPayloadBytes = encipher(payload, derivedKey)

    EncryptedPayload[Array[Byte]](encryptedPayloadBytes, Some(computedHmac), key.id, sequenceNumber)
  }

  override def encrypt(keyId: KeyId, payload: Array[Byte]): EncryptedPayload[Array[Byte]] = {
    val key = deriveClientKey(keyId)

    encrypt(key, payload)
  }

  /**
   * Attaches no HMAC, so decrypt skips the integrity check for payloads made here.
   */
  override def encrypt(trafficKey: TrafficKey, payload: Array[Byte]): EncryptedPayload[Array[Byte]] = {
    val encryptedPayloadBytes = encipher(payload, trafficKey.bytes)

    EncryptedPayload[Array[Byte]](encryptedPayloadBytes, None, trafficKey.originalKey.id, trafficKey.sequenceNumber)
  }

  override def createEncryptingOutputStream(key: Key, decoratee: OutputStream): EncryptedPayload[OutputStream] = {
    val sequenceNumber = sequenceGenerator.incrementAndGet()

    val derivedKey = deriveOneTimeTrafficKey(key.bytes, sequenceNumber)

    createEncryptingOutputStream(TrafficKey(derivedKey, sequenceNumber, key), decoratee)
  }

  override def createEncryptingOutputStream(trafficKey: TrafficKey, decoratee: OutputStream): EncryptedPayload[OutputStream] = {
    val iv = new IvParameterSpec(generateRandomInitVector())

    val (cipher, cipherKey) = getCipherAndKey(trafficKey.bytes)
    cipher.init(Cipher.ENCRYPT_MODE, cipherKey, iv)
    // The IV goes to decoratee and is flushed before any ciphertext, so it forms the stream's
    // first IvLength bytes.
    decoratee.write(iv.getIV)
    decoratee.flush()

    // The returned CipherOutputStream must be closed to write the final padded block.
    EncryptedPayload[OutputStream](new CipherOutputStream(decoratee, cipher), None, trafficKey.originalKey.id, trafficKey.sequenceNumber)
  }

  /**
   * Rebuilds the client key and then the traffic key from keyId and sequenceNumber, decrypts, and
   * only then verifies the HMAC against the plaintext.
   */
  override def decrypt(payload: EncryptedPayload[Array[Byte]]): Array[Byte] = {
    val key = deriveSymmetricKeyFromId(payload.keyId)
    val derivedKey = deriveOneTimeTrafficKey(key, payload.sequenceNumber)

    val keyExpiration = keyDerivator.getExpiration(payload.keyId.bytes)
    val trafficKey = TrafficKey(derivedKey, payload.sequenceNumber, Key(payload.keyId, key, keyExpiration))

    val decryptedPayloadBytes = decrypt(trafficKey, payload)

    payload.hmac.foreach { receivedHmac =>
      val computedHmac = computeHmac(derivedKey, decryptedPayloadBytes)

      // MessageDigest.isEqual takes the same time however many leading bytes match.
      if (!MessageDigest.isEqual(receivedHmac, computedHmac)) {
        throw new HmacIncorrectException()
      }
    }

    decryptedPayloadBytes
  }

  override def decrypt(trafficKey: TrafficKey, payload: EncryptedPayload[Array[Byte]]): Array[Byte] = {
    decipher(payload.data, trafficKey.bytes)
  }

  override def createDecryptingOutputStream(keyId: KeyId, sequenceNumber: Long, decoratee: OutputStream): OutputStream = {
    val clientKey = deriveSymmetricKeyFromId(keyId)
    val derivedKey = deriveOneTimeTrafficKey(clientKey, sequenceNumber)

    val expiration = keyDerivator.getExpiration(keyId.bytes)
    createDecryptingOutputStream(TrafficKey(derivedKey, sequenceNumber, Key(keyId, clientKey, expiration)), decoratee)
  }

  override def createDecryptingOutputStream(trafficKey: TrafficKey, decoratee: OutputStream): DecryptingOutputStream = {
    val (cipher, cipherKey) = getCipherAndKey(trafficKey.bytes)
    // IvLength matches the IV prefix that createEncryptingOutputStream writes.
    new DecryptingOutputStream(cipher, cipherKey, IvLength, decoratee)
  }

  override def createEncryptedPayload(encryptedPayload: Array[Byte], keyId: KeyId, sequenceNumber: Long): EncryptedPayload[Array[Byte]] = {
    // Splits off the trailing HMAC: with n input bytes, the first n minus HmacLength bytes are
    // data and the last HmacLength bytes are the HMAC. An input shorter than HmacLength yields
    // empty data and the whole input as HMAC, because splitAt treats a negative index as zero.
    val payloadLength = encryptedPayload.length - HmacLength
    val (payloadBytes, hmacBytes) = encryptedPayload.splitAt(payloadLength)

    EncryptedPayload[Array[Byte]](payloadBytes, Some(hmacBytes), keyId, sequenceNumber)
  }

  private def encipher(payload: Array[Byte], key: Array[Byte]): Array[Byte] = {
    // The first call passes a null buffer and its result sizes the buffer. The second call fills
    // the buffer, and trimArray cuts it to the length actually written.
    val outputSize = PayloadCipher.encrypt(key, payload, payload.length, null)

    val outputBuffer = new Array[Byte](outputSize)
    val actualSize = PayloadCipher.encrypt(key, payload, payload.length, outputBuffer)

    common.Utils.trimArray(outputBuffer, actualSize)
  }

  private def decipher(payload: Array[Byte], key: Array[Byte]): Array[Byte] = {
    val outputSize = PayloadCipher.decrypt(key, payload, payload.length, null)

    val outputBuffer = new Array[Byte](outputSize)
    val actualSize = PayloadCipher.decrypt(key, payload, payload.length, outputBuffer)

    common.Utils.trimArray(outputBuffer, actualSize)
  }

  def hmac(key: TrafficKey, payload: Array[Byte]): Array[Byte] = {
    computeHmac(key.bytes, payload: InputStream)
  }

  def hmac(key: TrafficKey, payload: InputStream): Array[Byte] = {
    computeHmac(key.bytes, payload)
  }

  /**
   * Builds a Mac keyed the same way as computeHmac, so the stream's MAC can be compared with an
   * attached HMAC. Any failure is rethrown as HmacCouldNotBeComputedException with the cause kept.
   */
  def createHmacOutputStream(keyId: KeyId, sequenceNumber: Long, decoratee: OutputStream): HmacOutputStream = {
    try {
      val clientKey = deriveSymmetricKeyFromId(keyId)
      val derivedKey = deriveOneTimeTrafficKey(clientKey, sequenceNumber)

      val signingKey = new SecretKeySpec(derivedKey, HmacAlgorithm)

      val mac = Mac.getInstance(HmacAlgorithm)
      mac.init(signingKey)

      new HmacOutputStream(mac, decoratee)
    } catch {
      case e: Exception => throw new HmacCouldNotBeComputedException().initCause(e)
    }
  }

  def computeHmac(key: Array[Byte], payload: InputStream): Array[Byte] = {
    try {
      val signingKey = new SecretKeySpec(key, HmacAlgorithm)

      val mac = Mac.getInstance(HmacAlgorithm)
      mac.init(signingKey)

      // drain feeds the stream into mac.update chunk by chunk until it ends.
      common.Utils.drain(payload)(mac.update)
      mac.doFinal()
    } catch {
      case e: Exception => throw new HmacCouldNotBeComputedException().initCause(e)
    }
  }

  /**
   * A new Cipher each time, because JCE Cipher objects hold per-operation state and cannot be
   * shared between concurrent users.
   */
  private def getCipherAndKey(derivedKey: Array[Byte]) = {
    (Cipher.getInstance(AesAlgorithm), new SecretKeySpec(derivedKey, KeySpec))
  }

  private def generateRandomInitVector(): Array[Byte] = {
    val iv = new Array[Byte](IvLength)
    secureRandom.nextBytes(iv)
    iv
  }

  /**
   * keyDerivator takes a ByteString, so the KeyId bytes are copied into one.
   */
  private def deriveSymmetricKeyFromId(id: KeyId) = keyDerivator.deriveKey(ByteString.copyFrom(id.bytes)).toByteArray
  private def deriveOneTimeTrafficKey(key: Array[Byte], sequenceNumber: Long) = SymKeyUtility.deriveKey(key, sequenceNumber)

  /**
   * These implicits let a byte array be passed where an InputStream or ByteString is expected, as
   * in the HMAC calls on plaintext.
   */
  private implicit def byteArray2InputStream(b: Array[Byte]): InputStream = new ByteArrayInputStream(b)
  private implicit def byteArray2ByteString(b: Array[Byte]): ByteString = ByteString.copyFrom(b)
}
