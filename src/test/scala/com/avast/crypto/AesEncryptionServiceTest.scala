/*
 * Round-trip tests of the AES encryption service built through CryptoUtils. They cover key
 * generation and derivation, payload encryption with HMAC checks, and traffic keys. They also
 * exercise the encrypting, decrypting and HMAC streams in mixed combinations, and the derivator's
 * checks on key ids. The companion object builds one service over a temporary folder holding a
 * single secret, and the tests share it.
 */
package com.avast.crypto

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.text.SimpleDateFormat

import com.avast.crypto.exceptions.HmacIncorrectException
import com.avast.crypto.syringe.CryptoUtils
import com.google.protobuf.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

object AesEncryptionServiceTest {
  /**
   * An anonymous instance, since CryptoUtils is a trait; the builders it hands out are configured
   * once in this object.
   */
  val crypto = new CryptoUtils {}
  val serverId = ByteString.copyFromUtf8("srv1")

  /**
   * The file name is read as the secret id, so with only this file every generated key uses secret
   * 3.
   */
  val secrets = Files.createTempDirectory("secrets")
  Files.write(secrets.resolve("3"), "secret number three".getBytes(UTF_8))

  val derivator = crypto.defaultKeyDerivator
    .secretsPath(secrets.toString)
    .keyIdGenerator(crypto.timeBasedIdGenerator.set("serverId", serverId))
    .build()
  /**
   * This passes the defaultKeyDerivator builder again rather than the built derivator; the
   * assertions below expect it to carry the secrets folder and serverId configured above.
   */
  val service = crypto.aesEncryptionService.keyDerivator(crypto.defaultKeyDerivator).build()

  /**
   * The 37 characters repeated five times give 185 bytes, a little over eleven AES blocks, so both
   * chaining and padding are exercised.
   */
  val text: Array[Byte] = ("a message longer than one AES block, " * 5).getBytes(UTF_8)

  /** Feeds the stream in three writes, so the IV arrives split. */
  def writeSplit(out: java.io.OutputStream, bytes: Array[Byte]): Unit = {
    // The writes are ten bytes, then one byte through write(int), then the rest, so the 16-byte IV
    // straddles three writes and both overloads run. Closing matters: HmacOutputStream, for one,
    // computes its HMAC only on close.
    out.write(bytes, 0, 10)
    out.write(bytes(10))
    out.write(bytes, 11, bytes.length - 11)
    out.close()
  }
}

class AesEncryptionServiceTest {
  import AesEncryptionServiceTest._

  @Test
  def generatedKeyCarriesExpirationAndIsDerivedAgain(): Unit = {
    val before = System.currentTimeMillis()
    val key = service.generateKey()

    // The key's expiration must match what the derivator reads back from its id, and lie at least
    // a day past the moment before generation.
    assertEquals(key.expiration, derivator.getExpiration(ByteString.copyFrom(key.id.bytes)))
    assertTrue(key.expiration >= before + 24 * 60 * 60 * 1000)
    val derived = service.deriveClientKey(key.id)
    assertArrayEquals(key.bytes, derived.bytes)
    assertEquals(key.expiration, derived.expiration)
  }

  @Test
  def trafficKeyFollowsSequenceNumber(): Unit = {
    val key = service.generateKey()

    // A traffic key depends only on the key and sequence number; without one, each call takes the
    // next number.
    assertArrayEquals(service.deriveTrafficKey(key, Some(5)).bytes, service.deriveTrafficKey(key, Some(5)).bytes)
    assertFalse(service.deriveTrafficKey(key, Some(5)).bytes.sameElements(service.deriveTrafficKey(key, Some(6)).bytes))
    val next = service.deriveTrafficKey(key)
    assertEquals(next.sequenceNumber + 1, service.deriveTrafficKey(key).sequenceNumber)
  }

  @Test
  def encryptsWithHmacAndChecksIt(): Unit = {
    val key = service.generateKey()
    val byKey = service.encrypt(key, text)
    val byId = service.encrypt(key.id, text)

    assertFalse(byKey.data.containsSlice(text.take(16)))
    assertArrayEquals(text, service.decrypt(byKey))
    assertArrayEquals(text, service.decrypt(byId))
    // Data and HMAC are joined into one array; the HMAC check passes only if
    // createEncryptedPayload splits them apart again.
    assertArrayEquals(text, service.decrypt(service.createEncryptedPayload(byKey.data ++ byKey.hmac.get, key.id, byKey.sequenceNumber)))

    // The clone leaves byKey's valid HMAC intact; flipping one bit must make decrypt throw.
    val changed = byKey.hmac.get.clone()
    changed(0) = (changed(0) ^ 1).toByte
    assertThrows(classOf[HmacIncorrectException], () => service.decrypt(EncryptedPayload(byKey.data, Some(changed), key.id, byKey.sequenceNumber)))
  }

  @Test
  def encryptsWithTrafficKey(): Unit = {
    val trafficKey = service.deriveTrafficKey(service.generateKey())
    val payload = service.encrypt(trafficKey, text)

    assertEquals(None, payload.hmac)
    assertEquals(trafficKey.sequenceNumber, payload.sequenceNumber)
    assertArrayEquals(text, service.decrypt(trafficKey, payload))
  }

  @Test
  def streamsRoundTripInEveryForm(): Unit = {
    val key = service.generateKey()

    val encrypted = new ByteArrayOutputStream()
    val encrypting = service.createEncryptingOutputStream(key, encrypted)
    encrypting.data.write(text)
    encrypting.data.close()
    val decrypted = new ByteArrayOutputStream()
    // The key id and the encrypting stream's sequence number are enough to recover the same key
    // for decryption.
    writeSplit(service.createDecryptingOutputStream(key.id, encrypting.sequenceNumber, decrypted), encrypted.toByteArray)
    assertArrayEquals(text, decrypted.toByteArray)

    val trafficKey = service.deriveTrafficKey(key)
    val byTrafficKey = new ByteArrayOutputStream()
    val stream = service.createEncryptingOutputStream(trafficKey, byTrafficKey).data
    stream.write(text)
    stream.close()
    val fromStream = new ByteArrayOutputStream()
    writeSplit(service.createDecryptingOutputStream(trafficKey, fromStream), byTrafficKey.toByteArray)
    assertArrayEquals(text, fromStream.toByteArray)

    // Across forms: the stream decrypts as a payload, a payload decrypts through the stream.
    val asPayload = EncryptedPayload(byTrafficKey.toByteArray, None, key.id, trafficKey.sequenceNumber)
    assertArrayEquals(text, service.decrypt(trafficKey, asPayload))
    val fromPayload = new ByteArrayOutputStream()
    writeSplit(service.createDecryptingOutputStream(trafficKey, fromPayload), service.encrypt(trafficKey, text).data)
    assertArrayEquals(text, fromPayload.toByteArray)
  }

  @Test
  def hmacFormsAgree(): Unit = {
    val key = service.generateKey()
    val payload = service.encrypt(key, text)
    // A payload's HMAC is made under the traffic key for its sequence number, which every other
    // HMAC form must reproduce.
    val trafficKey = service.deriveTrafficKey(key, Some(payload.sequenceNumber))

    val out = new ByteArrayOutputStream()
    val hmacStream = service.createHmacOutputStream(key.id, payload.sequenceNumber, out)
    writeSplit(hmacStream, text)

    assertEquals(CryptoHelper.HMAC_LENGTH, payload.hmac.get.length)
    assertArrayEquals(payload.hmac.get, service.hmac(trafficKey, text))
    assertArrayEquals(payload.hmac.get, service.hmac(trafficKey, new ByteArrayInputStream(text)))
    // This HMAC is present only because writeSplit closed the stream; the bytes still reach out
    // unchanged.
    assertArrayEquals(payload.hmac.get, hmacStream.hmac)
    assertArrayEquals(text, out.toByteArray)
  }

  @Test
  def derivatorChecksKeyIds(): Unit = {
    val keyId = service.generateKey().id.bytes
    // This overwrites a long in a copy of the id, so keyId stays intact for later cases; the
    // assertions treat the long at offset 8 as the expiration.
    def withLong(at: Int, value: Long) = ByteString.copyFrom(ByteBuffer.wrap(keyId.clone()).putLong(at, value).array())
    val past = System.currentTimeMillis() - 1000
    val expired = withLong(8, past)

    assertTrue(derivator.isExpired(expired))
    assertFalse(derivator.isExpired(ByteString.copyFrom(keyId)))
    assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z").format(past), derivator.formattedExpirationTime(expired))
    assertThrows(classOf[KeyExpiredException], () => derivator.deriveKey(expired))
    // The int at offset 4 names the secret, and no file named 99 exists.
    val unknownSecret = ByteString.copyFrom(ByteBuffer.wrap(keyId.clone()).putInt(4, 99).array())
    assertThrows(classOf[IllegalArgumentException], () => derivator.deriveKey(unknownSecret))
    assertThrows(classOf[IllegalArgumentException], () => derivator.deriveKey(ByteString.copyFrom(keyId, 0, 15)))
  }

  @Test
  def idGeneratorGivesDistinctIdsAfterServerId(): Unit = {
    // No serverId is set here; the prefix checked is the one set on this builder during the
    // companion's setup.
    val generator = crypto.timeBasedIdGenerator.build()
    val ids = Seq.fill(3)(generator.generateNextId())

    assertEquals(serverId.size + 8, generator.idSize)
    ids.foreach(id => assertEquals(generator.idSize, id.size))
    ids.foreach(id => assertTrue(id.startsWith(serverId)))
    assertEquals(3, ids.distinct.size)
  }
}
