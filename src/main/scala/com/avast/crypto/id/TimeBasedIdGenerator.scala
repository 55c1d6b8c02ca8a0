package com.avast.crypto.id

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

import com.avast.crypto.common.Logging
import javax.annotation.PostConstruct
import com.avast.syringe.config.ConfigProperty
import com.google.protobuf.ByteString

/**
  * Generates an ID made of the serverId followed by a counter. The server id is passed in the configuration. The counter is time based, the counter starts
  * with the current time in milliseconds.
  */
class TimeBasedIdGenerator extends IdGenerator with Logging {
  @ConfigProperty(name = "serverId")
  protected var serverId: ByteString = _

  protected val counter = new AtomicLong(System.currentTimeMillis())

  protected val AdditionalBytes: Int = 8

  override def generateNextId(): ByteString = {
    // Atomic increment keeps ids distinct across threads; the first is start millis plus one.
    val newId = counter.incrementAndGet()

    val newIdAsByteBuffer = ByteBuffer.allocate(idSize)
    newIdAsByteBuffer.put(serverId.toByteArray)
    newIdAsByteBuffer.putLong(newId)
    // Flip so copyFrom reads every written byte.
    newIdAsByteBuffer.flip()

    val generatedId = ByteString.copyFrom(newIdAsByteBuffer)

    debug("generated: {}", hex(generatedId))

    generatedId
  }

  /**
   * A 4-byte serverId yields 12-byte ids; this throws if serverId is unset.
   */
  override def idSize: Int = serverId.size() + AdditionalBytes

  @PostConstruct
  def init: Unit = {
    info("initialized: serverId={} counter={}", hex(serverId), counter.get())
  }

  def setServerId(serverId: ByteString): Unit = {
    // Later calls are ignored once serverId holds a value.
    if (this.serverId == null) {
      this.serverId = serverId
    }
  }
}
