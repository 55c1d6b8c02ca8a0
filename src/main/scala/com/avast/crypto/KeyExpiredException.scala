package com.avast.crypto

/**
  * Thrown when a key is derived from a key id whose expiration has passed.
  */
class KeyExpiredException(message: String) extends RuntimeException(message)
