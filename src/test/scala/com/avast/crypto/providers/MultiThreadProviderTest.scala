/*
 * Tests MultiThreadProvider, which wraps a JCA provider and caches its getService lookups. The
 * tests check that the installed wrappers serve the Sun providers and keep encryption working, and
 * that cached lookups give way after put, remove and clear. Concurrent lookups mixed with write
 * operations must return the delegated provider's own service objects.
 */
package com.avast.crypto.providers

import java.nio.charset.StandardCharsets.UTF_8
import java.security.{MessageDigest, Provider, Security}
import java.util.concurrent.{Callable, Executors, TimeUnit}
import javax.crypto.Cipher

import com.avast.crypto.AesEncryptionServiceTest
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class MultiThreadProviderTest {

  /**
   * Counts each getService call that reaches it, so the test can see which lookups the wrapper
   * answered from its cache.
   */
  private class CountingProvider extends Provider("Counting", "1.0", "counts its lookups") {
    var lookups = 0

    override def getService(`type`: String, algorithm: String): Provider.Service = {
      lookups += 1
      super.getService(`type`, algorithm)
    }
  }

  @Test
  def sunProvidersServeThroughWrappers(): Unit = {
    MultiThreadSunProvider.init()
    MultiThreadSunJCEProvider.init()

    // After init, the SunJCE wrapper is expected first in the provider list and the Sun wrapper
    // second.
    val Array(jce, sun) = Security.getProviders.take(2).map(_.asInstanceOf[MultiThreadProvider])
    assertTrue(jce.isInstanceOf[MultiThreadSunJCEProvider] && sun.isInstanceOf[MultiThreadSunProvider])
    assertSame(sun.delegated, MessageDigest.getInstance("SHA-256").getProvider)
    assertSame(jce.delegated, Cipher.getInstance("AES/CBC/PKCS5Padding").getProvider)

    val service = AesEncryptionServiceTest.service
    val payload = service.encrypt(service.generateKey(), "text".getBytes(UTF_8))
    assertEquals("text", new String(service.decrypt(payload), UTF_8))
  }

  @Test
  def cachesLookupsUntilAChange(): Unit = {
    val delegated = new CountingProvider
    val provider = new MultiThreadProvider(delegated)
    // Registers a service on the wrapper itself, mapped to a class name that needs no real
    // implementation.
    provider.put("MessageDigest.Test", "java.lang.Object")

    val service = provider.getService("MessageDigest", "Test")
    assertEquals("java.lang.Object", service.getClassName)
    assertSame(service, provider.getService("MessageDigest", "Test"))
    assertNull(provider.getService("MessageDigest", "Missing"))
    assertNull(provider.getService("MessageDigest", "Missing"))
    // Four lookups reach the delegated provider only twice, so both a found service and a missing
    // one are remembered.
    assertEquals(2, delegated.lookups)

    // Each change to the wrapper must make the next lookup see it, rather than the cached hit or
    // miss.
    provider.put("MessageDigest.Missing", "java.lang.String")
    assertEquals("java.lang.String", provider.getService("MessageDigest", "Missing").getClassName)
    assertTrue(provider.getServices.asScala.exists(_.getAlgorithm == "Missing"))
    provider.remove("MessageDigest.Missing")
    assertNull(provider.getService("MessageDigest", "Missing"))
    provider.clear()
    assertNull(provider.getService("MessageDigest", "Test"))
    assertFalse(provider.getServices.asScala.exists(_.getAlgorithm == "Test"))
  }

  @Test
  def concurrentLookupsGetTheRightService(): Unit = {
    val delegated = Security.getProvider("SunJCE")
    val provider = new MultiThreadProvider(delegated)
    val algorithms = Seq("AES", "HmacSHA1", "HmacSHA256", "DES")
    val pool = Executors.newFixedThreadPool(4)
    try {
      val tasks = (1 to 8).map(n => new Callable[Boolean] {
        def call(): Boolean = (1 to 2000).forall { i =>
          // Task n runs a write operation when i % 100 equals n, twenty times in 2000 lookups, so
          // cache changes interleave with other threads' reads.
          if (i % 100 == n) provider.writeOp(())
          val algorithm = algorithms(i % algorithms.size)
          val `type` = if (algorithm.startsWith("Hmac")) "Mac" else "Cipher"
          provider.getService(`type`, algorithm) eq delegated.getService(`type`, algorithm)
        }
      })
      // Tasks still running after 30 seconds are cancelled, and get() then throws, failing the
      // test.
      pool.invokeAll(tasks.asJava, 30, TimeUnit.SECONDS).asScala.foreach(result => assertTrue(result.get()))
    } finally {
      pool.shutdownNow()
    }
  }
}
