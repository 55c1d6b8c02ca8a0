// Stand-in for the com.avast.jmx library, which no registry serves: only the members this project
// calls, written from its callers.
package com.avast.jmx

import java.lang.management.ManagementFactory
import javax.management._

import org.slf4j.LoggerFactory

/**
 * A DynamicMBean over obj: its attributes are the @JMXProperty fields and methods of obj's class,
 * its operations the @JMXOperation methods.
 */
class MyDynamicBean(obj: AnyRef) extends DynamicMBean {
  private val fields = obj.getClass.getDeclaredFields.filter(_.isAnnotationPresent(classOf[JMXProperty]))
  private val methods = obj.getClass.getDeclaredMethods
  private val properties = methods.filter(_.isAnnotationPresent(classOf[JMXProperty]))
  private val operations = methods.filter(_.isAnnotationPresent(classOf[JMXOperation]))
  fields.foreach(_.setAccessible(true))
  (properties ++ operations).foreach(_.setAccessible(true))

  def getAttribute(attribute: String): AnyRef = {
    fields.find(_.getName == attribute).map(_.get(obj))
      .orElse(properties.find(_.getName == attribute).map(_.invoke(obj)))
      .getOrElse(throw new AttributeNotFoundException(attribute))
  }

  def getAttributes(attributes: Array[String]): AttributeList = {
    val list = new AttributeList()
    attributes.foreach(name => list.add(new Attribute(name, getAttribute(name))))
    list
  }

  def setAttribute(attribute: Attribute): Unit = throw new AttributeNotFoundException(attribute.getName + " is read-only")

  def setAttributes(attributes: AttributeList): AttributeList = new AttributeList()

  def invoke(actionName: String, params: Array[AnyRef], signature: Array[String]): AnyRef = {
    val args = Option(params).getOrElse(Array.empty[AnyRef])
    operations.find(m => m.getName == actionName && m.getParameterCount == args.length)
      .getOrElse(throw new ReflectionException(new NoSuchMethodException(actionName)))
      .invoke(obj, args: _*)
  }

  def getMBeanInfo: MBeanInfo = {
    def attribute(name: String, t: Class[_]) = new MBeanAttributeInfo(name, t.getName, name, true, false, false)
    new MBeanInfo(obj.getClass.getName, null,
      fields.map(f => attribute(f.getName, f.getType)) ++ properties.map(m => attribute(m.getName, m.getReturnType)),
      null, operations.map(m => new MBeanOperationInfo(m.getName, m)), null)
  }
}

object MyDynamicBean {
  private val Logger = LoggerFactory.getLogger(classOf[MyDynamicBean])

  /**
   * Registers obj in the platform MBeanServer under `<package>:type=<simple class name>`; a failure
   * is logged, not thrown.
   */
  def exposeAndRegisterSilently(obj: AnyRef): Unit = {
    val cls = obj.getClass
    try {
      val name = new ObjectName(cls.getPackage.getName + ":type=" + cls.getSimpleName)
      ManagementFactory.getPlatformMBeanServer.registerMBean(new MyDynamicBean(obj), name)
    } catch {
      case e: Exception => Logger.warn("Could not register " + cls.getName + " over JMX: " + e)
    }
  }
}
