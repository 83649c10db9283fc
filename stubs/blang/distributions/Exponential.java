// Replacement of the outside modelling runtime that the models import (see README).
package blang.distributions;

import blang.core.ModelComponent;
import blang.core.RealVar;
import java.util.function.Supplier;

/** Exponential density on [0, inf), for a rate above 0. */
public class Exponential implements ModelComponent {
  private final RealVar realization;
  private final Supplier<RealVar> rate;

  public Exponential(RealVar realization, Supplier<RealVar> rate) {
    this.realization = realization;
    this.rate = rate;
  }

  @Override
  public double logDensity() {
    double x = realization.doubleValue();
    double r = rate.get().doubleValue();
    if (!(x >= 0 && r > 0)) return Double.NEGATIVE_INFINITY;
    return Math.log(r) - r * x;
  }
}
