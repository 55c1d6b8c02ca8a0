/*
 * Sets up three injectable components for Syringe: a key derivator, a time-based ID generator and
 * an AES encryption service. Each follows the same pattern. An object names the instance type and
 * class, and a builder class extends SyringeBuilder with JMXRegistry, its setters recording
 * property values through inject. A newX method creates and initializes a fresh builder, and a
 * lazy val hands that to __sm__ on first access.
 */
package com.avast.crypto.syringe
import com.avast.syringe.config.perspective.{Builder, JMXRegistry, SyringeModule}
trait CryptoUtils extends SyringeModule{
  object DefaultKeyDerivatorBuilder{
    type instanceType = com.avast.crypto.keys.DefaultKeyDerivator

    val instanceClass = classOf[com.avast.crypto.keys.DefaultKeyDerivator]
  }
  /**
   * The Class argument lets another class be built in place of the default, and the no-argument
   * constructor falls back to the object's instanceClass.
   */
  class DefaultKeyDerivatorBuilder(instanceClass: Class[_]) extends
  SyringeBuilder[DefaultKeyDerivatorBuilder.instanceType](instanceClass) with JMXRegistry[DefaultKeyDerivatorBuilder.instanceType]{

    def this() = this(DefaultKeyDerivatorBuilder.instanceClass)

    /**
     * Generic setter for any property name. The named setters below call the same inject with
     * fixed names, and each returns this builder so calls can be chained.
     */
    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    /**
     * Adds one key and value pair to the secrets property, with both sides given as builders.
     */
    def putToSecrets(key: => Builder[_], value: => Builder[_]): this.type = inject("secrets", key, value)

    def keyIdGenerator(value: => Builder[_]): this.type = inject("keyIdGenerator", value)

    def secretsPath(value: => String): this.type = inject("secretsPath", value)

  }

  def newDefaultKeyDerivator = new DefaultKeyDerivatorBuilder().initialize()

  lazy val defaultKeyDerivator = __sm__[DefaultKeyDerivatorBuilder](newDefaultKeyDerivator)

  object TimeBasedIdGeneratorBuilder{
    type instanceType = com.avast.crypto.id.TimeBasedIdGenerator

    val instanceClass = classOf[com.avast.crypto.id.TimeBasedIdGenerator]
  }
  class TimeBasedIdGeneratorBuilder(instanceClass: Class[_]) extends
  SyringeBuilder[TimeBasedIdGeneratorBuilder.instanceType](instanceClass) with JMXRegistry[TimeBasedIdGeneratorBuilder.instanceType]{

    def this() = this(TimeBasedIdGeneratorBuilder.instanceClass)

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    def serverId(value: => Builder[_]): this.type = inject("serverId", value)

  }

  def newTimeBasedIdGenerator = new TimeBasedIdGeneratorBuilder().initialize()

  lazy val timeBasedIdGenerator = __sm__[TimeBasedIdGeneratorBuilder](newTimeBasedIdGenerator)

  object AesEncryptionServiceBuilder{
    type instanceType = com.avast.crypto.AesEncryptionService

    val instanceClass = classOf[com.avast.crypto.AesEncryptionService]
  }
  class AesEncryptionServiceBuilder(instanceClass: Class[_]) extends
  SyringeBuilder[AesEncryptionServiceBuilder.instanceType](instanceClass) with JMXRegistry[AesEncryptionServiceBuilder.instanceType]{

    def this() = this(AesEncryptionServiceBuilder.instanceClass)

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    def keyDerivator(value: => Builder[_]): this.type = inject("keyDerivator", value)

    def defaultExpiration(value: => Long): this.type = inject("defaultExpiration", value)

    def sequenceGenerator(value: => Long): this.type = inject("sequenceGenerator", value)

    def secureRandom(value: => Builder[_]): this.type = inject("secureRandom", value)

  }

  def newAesEncryptionService = new AesEncryptionServiceBuilder().initialize()

  lazy val aesEncryptionService = __sm__[AesEncryptionServiceBuilder](newAesEncryptionService)

}
