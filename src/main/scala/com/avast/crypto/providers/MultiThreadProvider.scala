/*
 * Wraps a java.security.Provider so that lookups are forwarded to it and service lookups are
 * memoized behind a read-write lock. The calls clear, load from a stream, put and remove go
 * through writeOp, which takes the exclusive lock and drops every cache before running. The calls
 * entrySet, getServices and getService go through readFromCache, which answers from a cache under
 * the shared lock and fills an empty cache under the exclusive lock. The other overrides forward
 * straight to the delegate without locking.
 */
package com.avast.crypto.providers

import java.io.{InputStream, OutputStream, PrintStream, PrintWriter, Reader, Writer}
import java.security.Provider
import java.util
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * The superclass gets the delegate's name prefixed with "MultiThreadProvider", plus the delegate's
 * version and info; lookups are answered by the delegate, not by this object's own table.
 */
class MultiThreadProvider(val delegated: Provider) extends Provider("MultiThreadProvider" + delegated.getName, delegated.getVersion, delegated.getInfo) {
  /**
   * Guards the caches and every delegate call made through writeOp, readOp and readFromCache.
   */
  val rwLock = new ReentrantReadWriteLock

  /**
   * Null means not yet loaded; throwoutCache sets it back to null.
   */
  @transient
  private var entrySetCache: util.Set[util.Map.Entry[AnyRef, AnyRef]] = _
  @transient
  private var servicesCache: util.Set[Provider.Service] = _
  @transient
  private var serviceMapCache: Map[(String, String), Option[Provider.Service]] = Map.empty

  /**
   * Called only from writeOp, while the write lock is held.
   */
  def throwoutCache(): Unit = {
    entrySetCache = null
    servicesCache = null
    serviceMapCache = Map.empty
  }

  // Upgrades to the write lock when the cache is invalid, then downgrades back to the read lock
  def readFromCache[R](cacheValid: => Boolean, initCache: => R, cachedValue: => R): R = {
    val rLock = rwLock.readLock()
    try {
      rLock.lock()
      if (cacheValid) {
        cachedValue
      } else {
        // ReentrantReadWriteLock cannot upgrade a held read lock, so it is released before the
        // write lock is requested.
        rLock.unlock()

        val wLock = rwLock.writeLock()
        try {
          wLock.lock()

          // Another thread may have filled the cache between the read-lock release and the
          // write-lock grant, so validity is checked again.
          val result = if (cacheValid) {
            cachedValue
          } else {
            initCache
          }

          // Taking the read lock before the write lock is released downgrades with no gap and
          // balances the unlock in the outer finally.
          rLock.lock()

          result
        } finally {
          wLock.unlock()
        }
      }
    } finally {
      rLock.unlock()
    }
  }

  def writeOp[R](fcn: => R): R = {
    val wLock = rwLock.writeLock()
    try {
      wLock.lock()

      // Caches are dropped before the mutation, so the next cached read rebuilds from the
      // delegate.
      throwoutCache()

      fcn
    } finally {
      wLock.unlock()
    }
  }

  /**
   * Runs fcn under the shared lock and leaves the caches untouched.
   */
  def readOp[R](fcn: => R): R = {
    val rLock = rwLock.readLock()
    try {
      rLock.lock()
      fcn
    } finally {
      rLock.unlock()
    }
  }

  override def clear(): Unit = {
    writeOp {
      delegated.clear()
    }
  }

  override def load(inStream: InputStream): Unit = {
    writeOp {
      delegated.load(inStream)
    }
  }

  override def entrySet(): util.Set[util.Map.Entry[AnyRef, AnyRef]] = {
    readFromCache(entrySetCache != null, {
      // Caches the delegate's own set object.
      entrySetCache = delegated.entrySet()
      entrySetCache
    }, entrySetCache)
  }

  override def put(key: AnyRef, value: AnyRef): AnyRef = {
    writeOp {
      delegated.put(key, value)
    }
  }

  override def remove(key: AnyRef): AnyRef = {
    writeOp {
      delegated.remove(key)
    }
  }

  override def getServices(): util.Set[Provider.Service] = {
    readFromCache(servicesCache != null, {
      servicesCache = delegated.getServices
      servicesCache
    }, servicesCache)
  }

  override def getService(`type`: String, algorithm: String): Provider.Service = {
    val key = (`type`, algorithm)
    readFromCache(serviceMapCache.contains(key), {
      val service = delegated.getService(`type`, algorithm)
      // Example: a first getService("Cipher", "AES") queries the delegate and stores
      // Some(service), and later calls return it from the map. A null answer is stored as None and
      // returned as null.
      serviceMapCache += key -> (if (service == null) None else Some(service))

      service
    }, serviceMapCache.get(key) match {
      case Some(Some(service)) => service
      case _ => null
    })
  }

  /**
   * From here on, plain forwards take no lock and do not touch the caches.
   */
  override def keySet(): util.Set[AnyRef] = delegated.keySet()

  override def values(): util.Collection[AnyRef] = delegated.values()

  override def get(key: scala.Any): AnyRef = delegated.get(key)

  override def keys(): util.Enumeration[AnyRef] = delegated.keys()

  override def elements(): util.Enumeration[AnyRef] = delegated.elements()

  override def getProperty(key: String): String = delegated.getProperty(key)

  override def getProperty(key: String,
                           defaultValue: String): String = delegated.getProperty(key, defaultValue)

  override def size(): Int = delegated.size()

  override def isEmpty(): Boolean = delegated.isEmpty

  override def contains(value: scala.Any): Boolean = delegated.contains(value)

  override def containsValue(value: scala.Any): Boolean = delegated.containsValue(value)

  override def containsKey(key: scala.Any): Boolean = delegated.containsKey(key)

  override def clone(): AnyRef = delegated.clone()

  override def equals(o: scala.Any): Boolean = delegated.equals(o)

  override def hashCode(): Int = delegated.hashCode()

  override def setProperty(key: String, value: String): AnyRef = delegated.setProperty(key, value)

  override def load(reader: Reader): Unit = delegated.load(reader)

  override def save(out: OutputStream, comments: String): Unit = delegated.save(out, comments)

  override def store(writer: Writer, comments: String): Unit = delegated.store(writer, comments)

  override def store(out: OutputStream, comments: String): Unit = delegated.store(out, comments)

  override def loadFromXML(in: InputStream): Unit = delegated.loadFromXML(in)

  override def storeToXML(os: OutputStream, comment: String): Unit = delegated.storeToXML(os, comment)

  override def storeToXML(os: OutputStream, comment: String, encoding: String): Unit = delegated.storeToXML(os, comment, encoding)

  override def propertyNames(): util.Enumeration[_] = delegated.propertyNames()

  override def stringPropertyNames(): util.Set[String] = delegated.stringPropertyNames()

  override def list(out: PrintStream): Unit = delegated.list(out)

  override def list(out: PrintWriter): Unit = delegated.list(out)
}
