/*
 * Builds 32-byte key IDs that carry the newest secret's number and an expiry time, and turns such
 * an ID back into a key by encrypting the named secret with the ID and hashing the result with
 * SHA-256. Secrets sit in a sorted map keyed by integer, filled from config and from a directory
 * of numerically named files, and a read-write lock guards the map so reloads can run alongside
 * key generation and derivation. The id generator must be set before init runs, since init checks
 * its id size.
 */
package com.avast.crypto.keys

import java.io.{File, FileInputStream}
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util
import java.util.Random
import java.util.concurrent.locks.ReentrantReadWriteLock
import javax.annotation.PostConstruct

import com.avast.Pipe
import com.avast.crypto.PayloadCipher.OpMode
import com.avast.crypto.common.Logging
import com.avast.crypto.id.IdGenerator
import com.avast.crypto.{KeyExpiredException, PayloadCipher}
import com.avast.jmx.{JMXOperation, JMXProperty, MyDynamicBean}
import com.avast.syringe.config.{ConfigBean, ConfigProperty}
import com.google.protobuf.ByteString
import org.apache.commons.codec.binary.Hex
import org.apache.commons.io.FileUtils

@ConfigBean
class DefaultKeyDerivator extends KeyDerivator with Logging {

  /**
   * Sorted by id, so lastKey is the highest secret id, and new key IDs are always bound to it.
   */
  @ConfigProperty
  private val secrets: util.NavigableMap[Int, ByteString] = new util.TreeMap[Int, ByteString]()
  private val secretsLock = new ReentrantReadWriteLock()

  private var keyIdGenerator: IdGenerator = null

  @JMXProperty
  @ConfigProperty(optional = true)
  private var secretsPath: String = _

  /**
   * SimpleDateFormat is not thread-safe, so formattedExpirationTime synchronizes on it.
   */
  protected val expirationTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z")

  @PostConstruct
  def init(): Unit = {
    // Loading runs before the emptiness assertion, so secrets from the directory count towards it.
    reloadSecrets()
    assert(keyIdGenerator.idSize <= 16, "given id generator generates too big ids (" + keyIdGenerator.idSize + ")")
    assert(!secrets.isEmpty, "We don't have any secret")
    MyDynamicBean.exposeAndRegisterSilently(this)
  }

  /**
   * Layout: byte 0 version, bytes 1-3 random, 4-7 secret id, 8-15 expiration, 16-31 the unique id
   * right-aligned; a 10-byte id gets 6 zero bytes of padding first.
   */
  def generateNextKeyId(keyExpiration: Long): ByteString = {
    val buff = ByteBuffer.allocate(32)

    buff.put(0.toByte) // Version

    val arr = new Array[Byte](3)
    new Random().nextBytes(arr)
    buff.put(arr) // Random

    try {
      secretsLock.readLock().lock()
      // lastKey throws on an empty map, which init rules out by asserting at least one secret.
      buff.putInt(secrets.lastKey()) // Secret ID
    } finally {
      secretsLock.readLock().unlock()
    }

    buff.putLong(keyExpiration) // Expiration time

    val uniqueId = keyIdGenerator.generateNextId()
    assert(uniqueId.size <= 16, "given id generator generates too big ids (" + uniqueId.size + ")")
    buff.put(Array.ofDim[Byte](16 - uniqueId.size())) // Padding
    buff.put(uniqueId.toByteArray)

    // Flip so copyFrom reads the 32 written bytes from position 0.
    buff.flip()
    ByteString.copyFrom(buff)
  }

  def isExpired(keyId: ByteString): Boolean = {
    // The stored expiration is compared with epoch milliseconds.
    getExpiration(keyId) < System.currentTimeMillis()
  }

  def formattedExpirationTime(keyId: ByteString): String = {
    expirationTimeFormat.synchronized {
      expirationTimeFormat.format(getExpiration(keyId))
    }
  }

  def getExpiration(keyId: ByteString): Long = {
    // The expiration occupies bytes 8-15, so 16 bytes are enough here.
    if (keyId.size() < 16) throw new IllegalArgumentException("Key ID is too short.")
    val buff = ByteBuffer.allocate(8)
    buff.put(keyId.toByteArray, 8, 8).flip()

    buff.asLongBuffer().get()
  }

  def deriveKey(keyId: ByteString): ByteString = {
    if (isExpired(keyId)) {
      throw new KeyExpiredException("(" + Hex.encodeHexString(keyId.toByteArray) + ") " + formattedExpirationTime(keyId))
    }

    val buff = ByteBuffer.allocate(4)
    // Bytes 4-7 hold the secret id written by generateNextKeyId.
    buff.put(keyId.toByteArray, 4, 4).flip()
    val secretId = buff.asIntBuffer().get()

    val secret = try {
      secretsLock.readLock().lock()
      if (!secrets.containsKey(secretId)) {
        throw new IllegalArgumentException("Unknown secret id")
      }
      secrets.get(secretId)
    } finally {
      secretsLock.readLock().unlock()
    }

    val is = new com.avast.ByteBufferBackedInputStream(ByteBuffer.wrap(secret.toByteArray))
    val os = new com.avast.ByteBufferBackedOutputStream(secret.size())
    try {
      // The key ID acts as the cipher key with a fresh zero-filled IV, so the same ID and secret
      // always give the same derived key.
      PayloadCipher.cipher(
        keyId.toByteArray,
        OpMode.ENCRYPT_MODE,
        is,
        os,
        new Array[Byte](PayloadCipher.IV_LENGTH))
    }
    finally {
      is.close()
      os.close()
    }

    val encryptedSecret = os.asByteBuffer()

    val arr = new Array[Byte](encryptedSecret.remaining())
    encryptedSecret.get(arr)

    // Hashing gives a 32-byte key whatever the secret's length.
    val md: MessageDigest = MessageDigest.getInstance("SHA-256")
    ByteString.copyFrom(md.digest(arr))
  }

  def insertSecret(id: Int, secret: ByteString): Unit = {
    secretsLock.writeLock().lock()
    try {
      // A secret with an existing id replaces the old one.
      secrets.put(id, secret)
    } finally {
      secretsLock.writeLock().unlock()
    }
  }

  @JMXOperation
  def reloadSecrets(): String = {
    if (secretsPath == null) {
      // Returns a message instead of failing, so init still reaches its assertion with only the
      // configured secrets.
      return "SecretsPath is null"
    }

    val dir = new File(secretsPath)
    if (!dir.isDirectory) {
      throw new IllegalArgumentException(secretsPath + " is not directory")
    }

    var found = 0

    dir
      .listFiles()
      .filterNot(FileUtils.isSymlink)
      .foreach(f => {
        try {
          // A non-numeric file name is warned about and skipped; other errors propagate and stop
          // the loop, keeping secrets already inserted.
          val id = f.getName.toInt

          val buffOs = new com.avast.ByteBufferBackedOutputStream(1024)

          Pipe(new FileInputStream(f), buffOs)

          insertSecret(id, buffOs.asByteString())

          found += 1
        } catch {
          case e: NumberFormatException =>
            warn("Loading new secret failed, file name is not a number", e)
        }
      })

    // found counts only this call's files, while the size also includes earlier entries, since
    // reloading never removes any.
    try {
      secretsLock.readLock().lock()
      "Found %d secrets (now is cached %d)".format(found, secrets.size())
    } finally {
      secretsLock.readLock().unlock()
    }
  }

  // An already set generator is kept
  def setKeyIdGenerator(keyIdGenerator: IdGenerator): Unit = {
    if (this.keyIdGenerator == null) {
      this.keyIdGenerator = keyIdGenerator
    }
  }

  // An already set path is kept
  def setSecretsPath(secretsPath: String): Unit = {
    if (this.secretsPath == null) {
      this.secretsPath = secretsPath
    }
  }

  @JMXProperty
  def secretsIds(): Array[Object] = {
    try {
      secretsLock.readLock().lock()
      // Returns a copy of the ids taken under the read lock.
      secrets.keySet().toArray()
    } finally {
      secretsLock.readLock().unlock()
    }
  }
}
