/*
 * Checks that hexOptBb renders bytes as lowercase hex without consuming the buffer, which keeps
 * both bytes remaining.
 */
package com.avast.crypto.common

import java.nio.ByteBuffer

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class LoggingTest {
  object Logged extends Logging {
    def show(bb: ByteBuffer): String = hexOptBb(Some(bb))
  }

  @Test def hexLeavesTheBufferReadable(): Unit = {
    val bb = ByteBuffer.wrap(Array[Byte](0x0a, -1))
    assertEquals("0aff", Logged.show(bb))
    assertEquals(2, bb.remaining)
  }
}
