package com.avast.crypto.common

import java.io.InputStream

import scala.reflect.ClassTag

object Utils {
  // Returns the array itself when it already has the given size, otherwise a copy of its first `size` elements.
  def trimArray[T: ClassTag](arr: Array[T], size: Int): Array[T] = {
    // Negative sizes pass here but fail when the array is allocated.
    require(size <= arr.length)
    arr.length match {
      case n if n == size => arr
      case _ =>
        val result = new Array[T](size)
        System.arraycopy(arr, 0, result, 0, size)
        result
    }
  }

  // Reads the stream to its end and passes every chunk read to f.
  def drain(stream: InputStream)(f: Array[Byte] => Unit): Unit = {
    val buffer: Array[Byte] = new Array[Byte](4096)

    var numberOfReadBytes = stream.read(buffer)
    while (numberOfReadBytes != -1) {
      // When a read fills the whole buffer, f gets the buffer itself, which the next read
      // overwrites; f must copy any chunk it keeps.
      val data = trimArray(buffer, numberOfReadBytes)
      f(data)
      numberOfReadBytes = stream.read(buffer)
    }
  }
}
