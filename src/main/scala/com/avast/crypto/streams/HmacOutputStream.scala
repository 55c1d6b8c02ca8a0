package com.avast.crypto.streams

import java.io.OutputStream
import javax.crypto.Mac

/**
 * Passes every byte written on to decoratee and into the mac; `hmac` holds the HMAC of what was
 * written once the stream is closed.
 */
class HmacOutputStream(mac: Mac, decoratee: OutputStream) extends OutputStream {
  private var result: Array[Byte] = _

  def write(b: Int): Unit = {
    mac.update(b.toByte)
    decoratee.write(b)
  }

  override def write(b: Array[Byte], off: Int, len: Int): Unit = {
    mac.update(b, off, len)
    decoratee.write(b, off, len)
  }

  override def flush(): Unit = decoratee.flush()

  override def close(): Unit = {
    if (result == null) result = mac.doFinal()
    decoratee.close()
  }

  def hmac: Array[Byte] = result
}
