// Replacement of the outside modelling runtime that the models import (see README).
package blang.core;

/** A real-valued variable: its current value. */
public interface RealVar {
  double doubleValue();
}
