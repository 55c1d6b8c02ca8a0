/*
 * This demo program writes one secret file to a temporary folder, builds a service from it, and
 * encrypts the command-line words joined by spaces. It then prints the hex key id, the encrypted
 * size and the decrypted text. CryptoUtilsTest runs it and checks those three lines.
 */
package com.avast.crypto

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.avast.crypto.syringe.CryptoUtils
import com.google.protobuf.ByteString
import org.apache.commons.codec.binary.Hex

/** The README's example: encrypts and decrypts the text given on the command line. */
object Example {
  object Crypto extends CryptoUtils

  def main(args: Array[String]): Unit = {
    val secrets = Files.createTempDirectory("secrets")
    // The file name "1" becomes the only secret id.
    Files.write(secrets.resolve("1"), "the server's own secret".getBytes(UTF_8))

    val service = Crypto.aesEncryptionService
      .keyDerivator(Crypto.defaultKeyDerivator
        .secretsPath(secrets.toString)
        .keyIdGenerator(Crypto.timeBasedIdGenerator.set("serverId", ByteString.copyFromUtf8("srv1"))))
      .build()

    val key = service.generateKey()
    val payload = service.encrypt(key, args.mkString(" ").getBytes(UTF_8))

    println("key id: " + Hex.encodeHexString(payload.keyId.bytes))
    println("encrypted size: " + payload.data.length)
    println("decrypted: " + new String(service.decrypt(payload), UTF_8))
  }
}
