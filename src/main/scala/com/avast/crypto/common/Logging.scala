package com.avast.crypto.common

import java.nio.ByteBuffer

import com.google.protobuf.ByteString
import org.apache.commons.codec.binary.Hex
import org.slf4j.LoggerFactory

/** Adds logging (info, warn, error and debug levels) to every class this is mixed to.
  */
trait Logging {

  /**
   * Named after the runtime class, so entries show the class that mixes this in rather than
   * Logging.
   */
  protected final val Logger = LoggerFactory.getLogger(getClass)

  private val EmptyOptionString = "<none>"

  /**
   * Two lowercase characters per byte: bytes 0x0A, 0xFF give "0aff". An empty array gives an empty
   * string.
   */
  protected def hex(b: Array[Byte]): String = Hex.encodeHexString(b)

  protected def hex(bs: ByteString): String = hex(bs.toByteArray)

  /**
   * Covers only the remaining bytes, from the buffer's position to its limit; the buffer's position
   * is left as it was.
   */
  protected def hex(bb: ByteBuffer): String = hex(ByteString.copyFrom(bb.duplicate()))

  protected def hexOpt(o: Option[Array[Byte]]): String = o.map(b => hex(b)).getOrElse(EmptyOptionString)

  protected def hexOptBs(o: Option[ByteString]): String = o.map(bs => hex(bs)).getOrElse(EmptyOptionString)

  protected def hexOptBb(o: Option[ByteBuffer]): String = o.map(bb => hex(bb)).getOrElse(EmptyOptionString)

  /** Logs a message with the INFO level.
    *
    * @param msg the message string to be logged
    */
  def info(msg: => String): Unit = if (Logger.isInfoEnabled) logInfo(msg)

  /** Logs a message and variable with the INFO level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    */
  def info(msg: => String, arg1: => Any): Unit =
    // msg and arg1 are by-name, so they are evaluated only after the level check passes. Costly
    // hex formatting in arguments costs nothing while INFO is off. Every overload below works the
    // same way.
    if (Logger.isInfoEnabled) logInfo(msg, arg1)

  /** Logs a message with the INFO level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    * @param arg2 the second argument
    */
  def info(msg: => String, arg1: => Any, arg2: => Any): Unit =
    if (Logger.isInfoEnabled) logInfo(msg, arg1, arg2)

  /** Logs a message with the INFO level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    * @param arg2 the second argument
    * @param arg3 the third argument
    */
  def info(msg: => String, arg1: => Any, arg2: => Any, arg3: => Any): Unit =
    if (Logger.isInfoEnabled) logInfo(msg, arg1, arg2, arg3)

  /** Logs a message with the INFO level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    * @param arg2 the second argument
    * @param arg3 the third argument
    * @param arg4 the fourth argument
    */
  def info(msg: => String, arg1: => Any, arg2: => Any, arg3: => Any, arg4: => Any): Unit =
    if (Logger.isInfoEnabled) logInfo(msg, arg1, arg2, arg3, arg4)

  /** Logs a message with the INFO level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    * @param arg2 the second argument
    * @param arg3 the third argument
    * @param arg4 the fourth argument
    * @param arg5 the fifth argument
    */
  def info(msg: => String, arg1: => Any, arg2: => Any, arg3: => Any, arg4: => Any, arg5: => Any): Unit =
    if (Logger.isInfoEnabled) logInfo(msg, arg1, arg2, arg3, arg4, arg5)

  /** Logs a message with the WARNING level.
    *
    * @param msg the message string to be logged
    */
  def warn(msg: => String): Unit = if (Logger.isWarnEnabled) logWarn(msg)

  /** Logs a message and variable with the WARNING level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    */
  def warn(msg: => String, arg1: => Any): Unit =
    if (Logger.isWarnEnabled) logWarn(msg, arg1)

  /** Logs a message with the WARNING level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    * @param arg2 the second argument
    */
  def warn(msg: => String, arg1: => Any, arg2: => Any): Unit =
    if (Logger.isWarnEnabled) logWarn(msg, arg1, arg2)

  /** Logs a message with the WARNING level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    * @param arg2 the second argument
    * @param arg3 the third argument
    */
  def warn(msg: => String, arg1: => Any, arg2: => Any, arg3: => Any): Unit =
    if (Logger.isWarnEnabled) logWarn(msg, arg1, arg2, arg3)

  /** Logs a message with the WARNING level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    * @param arg2 the second argument
    * @param arg3 the third argument
    * @param arg4 the fourth argument
    */
  def warn(msg: => String, arg1: => Any, arg2: => Any, arg3: => Any, arg4: => Any): Unit =
    if (Logger.isWarnEnabled) logWarn(msg, arg1, arg2, arg3, arg4)

  /** Logs a message with the WARNING level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    * @param arg2 the second argument
    * @param arg3 the third argument
    * @param arg4 the fourth argument
    * @param arg5 the fifth argument
    */
  def warn(msg: => String, arg1: => Any, arg2: => Any, arg3: => Any, arg4: => Any, arg5: => Any): Unit =
    if (Logger.isWarnEnabled) logWarn(msg, arg1, arg2, arg3, arg4, arg5)

  /** Logs a message with the ERROR level.
    *
    * @param msg the message string to be logged
    */
  def error(msg: => String): Unit = if (Logger.isErrorEnabled) logError(msg)

  /** Logs a message with the ERROR level.
    *
    * @param msg the message string to be logged
    */
  def error(msg: => String, ex: Throwable): Unit = if (Logger.isErrorEnabled) logError(msg, ex)

  /** Logs a message with the DEBUG level.
    *
    * @param msg the message string to be logged
    */
  def debug(msg: => String): Unit = if (Logger.isDebugEnabled) logDebug(msg)

  /** Logs a message and variable with the DEBUG level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    */
  def debug(msg: => String, arg1: => Any): Unit =
    if (Logger.isDebugEnabled) logDebug(msg, arg1)

  /** Logs a message with the DEBUG level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    * @param arg2 the second argument
    */
  def debug(msg: => String, arg1: => Any, arg2: => Any): Unit =
    if (Logger.isDebugEnabled) logDebug(msg, arg1, arg2)

  /** Logs a message with the DEBUG level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    * @param arg2 the second argument
    * @param arg3 the third argument
    */
  def debug(msg: => String, arg1: => Any, arg2: => Any, arg3: => Any): Unit =
    if (Logger.isDebugEnabled) logDebug(msg, arg1, arg2, arg3)

  /** Logs a message with the DEBUG level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    * @param arg2 the second argument
    * @param arg3 the third argument
    * @param arg4 the fourth argument
    */
  def debug(msg: => String, arg1: => Any, arg2: => Any, arg3: => Any, arg4: => Any): Unit =
    if (Logger.isDebugEnabled) logDebug(msg, arg1, arg2, arg3, arg4)

  /** Logs a message with the DEBUG level.
    *
    * @param msg the template for the log message
    * @param arg1 the first argument
    * @param arg2 the second argument
    * @param arg3 the third argument
    * @param arg4 the fourth argument
    * @param arg5 the fifth argument
    */
  def debug(msg: => String, arg1: => Any, arg2: => Any, arg3: => Any, arg4: => Any, arg5: => Any): Unit =
    if (Logger.isDebugEnabled) logDebug(msg, arg1, arg2, arg3, arg4, arg5)

  /**
   * SLF4J takes Object varargs, so each Any is cast to AnyRef, which boxes primitives such as Int.
   * With no args the message is logged as it stands, placeholders included.
   */
  private def logInfo(msg: String, args: Any*): Unit = Logger.info(msg, args.map(_.asInstanceOf[AnyRef]): _*)

  private def logWarn(msg: String, args: Any*): Unit = Logger.warn(msg, args.map(_.asInstanceOf[AnyRef]): _*)

  private def logError(msg: String): Unit = Logger.error(msg)

  /**
   * The throwable goes in SLF4J's exception slot, so its stack trace is logged rather than
   * formatted into msg.
   */
  private def logError(msg: String, ex: Throwable): Unit = Logger.error(msg, ex)

  private def logDebug(msg: String, args: Any*): Unit = Logger.debug(msg, args.map(_.asInstanceOf[AnyRef]): _*)

}
