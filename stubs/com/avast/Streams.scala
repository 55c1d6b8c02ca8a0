// Stand-in for the com.avast stream helpers, an outside library that no registry serves: only the
// members this project calls, written from its callers.
package com.avast

import java.io.{ByteArrayOutputStream, InputStream, OutputStream}
import java.nio.ByteBuffer

import com.google.protobuf.ByteString
import org.apache.commons.io.IOUtils

/** Copies all of `in` to `out`, then closes `in`. */
object Pipe {
  def apply(in: InputStream, out: OutputStream): Unit = {
    try IOUtils.copy(in, out)
    finally in.close()
  }
}

/** Reads the remaining bytes of the buffer. */
class ByteBufferBackedInputStream(buffer: ByteBuffer) extends InputStream {
  def read(): Int = if (buffer.hasRemaining) buffer.get() & 0xff else -1
}

/** Grows past its initial capacity; the bytes written stay readable after close. */
class ByteBufferBackedOutputStream(initialCapacity: Int) extends ByteArrayOutputStream(initialCapacity) {
  def asByteBuffer(): ByteBuffer = ByteBuffer.wrap(buf, 0, count)

  def asByteString(): ByteString = ByteString.copyFrom(buf, 0, count)
}
