// Replacement of the outside modelling runtime that the models import (see README).
package blang.distributions;

import blang.core.ModelComponent;
import blang.core.RealVar;
import java.util.function.Supplier;

/** Uniform density on the closed interval [min, max]. */
public class ContinuousUniform implements ModelComponent {
  private final RealVar realization;
  private final Supplier<RealVar> min;
  private final Supplier<RealVar> max;

  public ContinuousUniform(RealVar realization, Supplier<RealVar> min, Supplier<RealVar> max) {
    this.realization = realization;
    this.min = min;
    this.max = max;
  }

  @Override
  public double logDensity() {
    double x = realization.doubleValue();
    double a = min.get().doubleValue();
    double b = max.get().doubleValue();
    if (!(a < b && x >= a && x <= b)) return Double.NEGATIVE_INFINITY;
    return -Math.log(b - a);
  }
}
