package com.avast.crypto.exceptions

/**
  * Thrown when the HMAC verification has failed.
  */
class HmacIncorrectException extends RuntimeException
