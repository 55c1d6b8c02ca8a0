/*
 * Tests the CryptoUtils builders end to end. They check the Example program's output, that each
 * builder option shows up in generated keys and streams, how the secrets folder is read and
 * rejected, and that the built derivator is exposed over JMX. Each test takes a fresh CryptoUtils,
 * so its builders start unconfigured.
 */
package com.avast.crypto.syringe

import java.io.{ByteArrayOutputStream, PrintStream}
import java.lang.management.ManagementFactory
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.security.SecureRandom
import javax.management.ObjectName

import com.avast.crypto.Example
import com.avast.syringe.config.perspective.Builder
import com.google.protobuf.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CryptoUtilsTest {
  /**
   * Wraps a constant in a Builder; the builder setters take Builders and build them when the
   * service is built.
   */
  private def value[T](v: T): Builder[T] = new Builder[T] { def build(): T = v }

  private def secretsFolder(names: String*): Path = {
    val dir = Files.createTempDirectory("secrets")
    names.foreach(name => Files.write(dir.resolve(name), ("secret " + name).getBytes(UTF_8)))
    dir
  }

  private def derivatorBuilder(crypto: CryptoUtils, dir: Path) =
    crypto.defaultKeyDerivator.secretsPath(dir.toString)
      .keyIdGenerator(crypto.timeBasedIdGenerator.set("serverId", ByteString.copyFromUtf8("srv1")))

  @Test
  def exampleRoundTripsText(): Unit = {
    val out = new ByteArrayOutputStream()
    // Captures Example's println output, flushing on each line.
    Console.withOut(new PrintStream(out, true, UTF_8))(Example.main(Array("hello", "world")))

    val lines = out.toString(UTF_8).linesIterator.toList
    assertTrue(lines.head.matches("key id: [0-9a-f]{64}"), lines.head)
    // The 11 bytes of "hello world" pad to one 16-byte AES block, and the 16-byte IV comes first:
    // 16 + 16 = 32.
    assertEquals("encrypted size: 32", lines(1))
    assertEquals("decrypted: hello world", lines(2))
  }

  @Test
  def everyBuilderMethodTakesEffect(): Unit = {
    val crypto = new CryptoUtils {}
    // Fills every requested array with 7, which makes the IV predictable.
    val fixedRandom = new SecureRandom() {
      override def nextBytes(bytes: Array[Byte]): Unit = java.util.Arrays.fill(bytes, 7.toByte)
    }
    val service = crypto.aesEncryptionService
      .keyDerivator(crypto.defaultKeyDerivator
        .putToSecrets(value(9), value(ByteString.copyFromUtf8("given secret")))
        .keyIdGenerator(crypto.timeBasedIdGenerator.serverId(value(ByteString.copyFromUtf8("ab")))))
      .defaultExpiration(60000L)
      .sequenceGenerator(41L)
      .secureRandom(value(fixedRandom))
      .build()

    val before = System.currentTimeMillis()
    val key = service.generateKey()
    val keyId = ByteBuffer.wrap(key.id.bytes)
    assertEquals(9, keyId.getInt(4))
    assertEquals("ab", new String(key.id.bytes.slice(22, 24), UTF_8))
    assertTrue(key.expiration >= before + 60000 && key.expiration <= System.currentTimeMillis() + 60000)
    // Starting the sequence at 41 makes the first derived traffic key 42.
    assertEquals(42L, service.deriveTrafficKey(key).sequenceNumber)

    val out = new ByteArrayOutputStream()
    service.createEncryptingOutputStream(key, out).data.close()
    // Even with nothing written, closing the stream emits the IV, sixteen bytes of 7 from the
    // fixed random.
    assertArrayEquals(Array.fill[Byte](16)(7), out.toByteArray.take(16))
    assertArrayEquals("text".getBytes(UTF_8), service.decrypt(service.encrypt(key, "text".getBytes(UTF_8))))
  }

  @Test
  def secretsLoadFromFolder(): Unit = {
    val crypto = new CryptoUtils {}
    val derivator = derivatorBuilder(crypto, secretsFolder("1", "20", "not-a-number")).build()
    // "not-a-number" is skipped, because only numeric file names become secret ids.
    assertEquals(Seq(1, 20), derivator.secretsIds().toSeq)
    val service = crypto.aesEncryptionService.keyDerivator(crypto.defaultKeyDerivator).build()
    // The generated key takes the highest secret id.
    assertEquals(20, ByteBuffer.wrap(service.generateKey().id.bytes).getInt(4))

    val file = Files.createTempFile("secrets", "")
    assertThrows(classOf[IllegalArgumentException], () => derivatorBuilder(new CryptoUtils {}, file).build())
    // A plain file is refused with IllegalArgumentException and an empty folder with
    // AssertionError.
    assertThrows(classOf[AssertionError], () => derivatorBuilder(new CryptoUtils {}, secretsFolder()).build())
  }

  @Test
  def derivatorIsManagedOverJmx(): Unit = {
    val server = ManagementFactory.getPlatformMBeanServer
    val name = new ObjectName("com.avast.crypto.keys:type=DefaultKeyDerivator")
    // Registration logs a failure rather than throwing, so a bean left over from an earlier build
    // in this JVM would hide the new derivator; unregistering it first prevents that.
    if (server.isRegistered(name)) server.unregisterMBean(name)
    val dir = secretsFolder("1")
    derivatorBuilder(new CryptoUtils {}, dir).build()

    assertEquals(dir.toString, server.getAttribute(name, "secretsPath"))
    assertEquals(Seq(1), server.getAttribute(name, "secretsIds").asInstanceOf[Array[Object]].toSeq)
    Files.write(dir.resolve("2"), "added later".getBytes(UTF_8))
    // A null parameter array counts as no arguments; the reload picks up the file added after the
    // build.
    assertEquals("Found 2 secrets (now is cached 2)", server.invoke(name, "reloadSecrets", null, null))
    assertEquals(Seq(1, 2), server.getAttribute(name, "secretsIds").asInstanceOf[Array[Object]].toSeq)
  }
}
