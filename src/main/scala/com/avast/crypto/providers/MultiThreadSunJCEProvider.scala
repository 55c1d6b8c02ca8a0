/*
 * Wraps the SunJCE provider in the caching lock wrapper; init installs it at position 1.
 */
package com.avast.crypto.providers

import java.security.Security

class MultiThreadSunJCEProvider extends MultiThreadProvider(new com.sun.crypto.provider.SunJCE) {
}

object MultiThreadSunJCEProvider {
  def init(): Unit = {
    Security.insertProviderAt(new MultiThreadSunJCEProvider, 1)
  }
}
