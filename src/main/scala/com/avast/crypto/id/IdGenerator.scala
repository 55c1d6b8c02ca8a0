/*
 * Abstraction for generating successive IDs as byte strings and reporting their size in bytes.
 */
package com.avast.crypto.id

import com.google.protobuf.ByteString

trait IdGenerator {
  def generateNextId(): ByteString

  def idSize: Int
}
