// Replacement of the outside modelling runtime that the models import (see README).
package blang.distributions;

import blang.core.ModelComponent;
import blang.core.RealVar;
import java.util.function.Supplier;

/** Gamma density, rate form, on the open half-line (0, inf). */
public class Gamma implements ModelComponent {
  private final RealVar realization;
  private final Supplier<RealVar> shape;
  private final Supplier<RealVar> rate;

  public Gamma(RealVar realization, Supplier<RealVar> shape, Supplier<RealVar> rate) {
    this.realization = realization;
    this.shape = shape;
    this.rate = rate;
  }

  @Override
  public double logDensity() {
    double x = realization.doubleValue();
    double a = shape.get().doubleValue();
    double b = rate.get().doubleValue();
    if (!(x > 0 && a > 0 && b > 0)) return Double.NEGATIVE_INFINITY;
    return a * Math.log(b) - org.apache.commons.math3.special.Gamma.logGamma(a) + (a - 1) * Math.log(x) - b * x;
  }
}
