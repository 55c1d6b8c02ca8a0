/*
 * Wraps the Sun provider in the caching lock wrapper; init installs it at position 1.
 */
package com.avast.crypto.providers

import java.security.Security

class MultiThreadSunProvider extends MultiThreadProvider(new sun.security.provider.Sun) {
}

object MultiThreadSunProvider {
  def init(): Unit = {
    Security.insertProviderAt(new MultiThreadSunProvider, 1)
  }
}
