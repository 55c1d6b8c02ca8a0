// Stand-in for the com.avast.syringe dependency-injection library, which no registry serves: only the
// members this project calls, written from its callers.
package com.avast.syringe.config.perspective

import java.lang.invoke.MethodType
import java.lang.reflect.{Field, InvocationTargetException}
import javax.annotation.PostConstruct

import scala.collection.mutable.ListBuffer

trait Builder[T] {
  def build(): T
}

/** The marker that the generated builders mix in. */
trait JMXRegistry[T]

trait SyringeModule {

  /**
   * Builds instanceClass through its no-argument constructor, sets the injected properties in the
   * order they were given, then calls the @PostConstruct methods.
   */
  class SyringeBuilder[T](instanceClass: Class[_]) extends Builder[T] {
    private val properties = ListBuffer.empty[(String, () => Any)]
    private val entries = ListBuffer.empty[(String, () => Any, () => Any)]
    private[perspective] var singleton = false
    private var instance: Option[T] = None

    def inject(name: String, value: => Any): this.type = {
      properties += ((name, () => value))
      this
    }

    def inject(name: String, key: => Any, value: => Any): this.type = {
      entries += ((name, () => key, () => value))
      this
    }

    def initialize(): this.type = this

    def build(): T = synchronized {
      instance.getOrElse {
        val created = create()
        if (singleton) instance = Some(created)
        created
      }
    }

    private def create(): T = {
      val obj = instanceClass.getDeclaredConstructor().newInstance().asInstanceOf[T]
      try {
        for ((name, value) <- properties) setProperty(obj, name, resolve(value()))
        for ((name, key, value) <- entries) {
          field(name).get(obj).asInstanceOf[java.util.Map[Any, Any]].put(resolve(key()), resolve(value()))
        }
        instanceClass.getMethods.filter(_.isAnnotationPresent(classOf[PostConstruct])).foreach(_.invoke(obj))
      } catch {
        case e: InvocationTargetException => throw e.getCause
      }
      obj
    }

    private def resolve(value: Any): Any = value match {
      case builder: Builder[_] => builder.build()
      case other => other
    }

    private def setProperty(obj: Any, name: String, value: Any): Unit = {
      val setterName = "set" + name.capitalize
      instanceClass.getMethods.find(m => m.getName == setterName && m.getParameterCount == 1) match {
        case Some(setter) => setter.invoke(obj, convert(value, setter.getParameterTypes()(0)))
        case None =>
          val f = field(name)
          f.set(obj, convert(value, f.getType))
      }
    }

    private def field(name: String): Field = {
      Iterator.iterate[Class[_]](instanceClass)(_.getSuperclass).takeWhile(_ != null)
        .flatMap(_.getDeclaredFields).find(_.getName == name)
        .map { f => f.setAccessible(true); f }
        .getOrElse(throw new IllegalArgumentException("No property " + name + " in " + instanceClass.getName))
    }

    /** A value that does not fit the type goes through a one-argument constructor of that type. */
    private def convert(value: Any, target: Class[_]): AnyRef = {
      val v = value.asInstanceOf[AnyRef]
      if (fits(v, target)) v
      else target.getConstructors.find(c => c.getParameterCount == 1 && fits(v, c.getParameterTypes()(0)))
        .getOrElse(throw new IllegalArgumentException("Cannot convert " + v + " to " + target.getName))
        .newInstance(v).asInstanceOf[AnyRef]
    }

    private def fits(value: AnyRef, target: Class[_]): Boolean = {
      value == null || MethodType.methodType(target).wrap().returnType().isInstance(value)
    }
  }

  /** Makes the builder a singleton: its build() gives the same instance every time. */
  def __sm__[B <: SyringeBuilder[_]](builder: B): B = {
    builder.singleton = true
    builder
  }
}
