// Replacement of the outside modelling runtime that the models import (see README).
package blang.core;

/** An integer-valued variable: its current value. */
public interface IntVar {
  int intValue();
}
