// Replacement of the outside modelling runtime that the models import (see README).
package blang.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** The name of a model's constructor parameter. */
@Target(ElementType.PARAMETER)
public @interface DeboxedName {
  String value();
}
