// Stand-in for the com.avast.syringe dependency-injection library, which no registry serves: the
// annotations as the services use them. The stand-in builders inject by name, so they need not be
// seen at run time.
package com.avast.syringe.config

import scala.annotation.StaticAnnotation

/** Marks a class whose properties a builder configures. */
class ConfigBean extends StaticAnnotation

/** Marks a configured property; `name` defaults to the field's own name. */
class ConfigProperty(name: String = "", optional: Boolean = false) extends StaticAnnotation
