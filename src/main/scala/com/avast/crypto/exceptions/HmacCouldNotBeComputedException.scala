package com.avast.crypto.exceptions

/**
  * Thrown when the computation of HMAC has failed.
  */
class HmacCouldNotBeComputedException extends RuntimeException
