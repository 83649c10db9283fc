// Replacement of the outside modelling runtime that the models import (see README).
package blang.distributions;

import blang.core.ModelComponent;
import blang.core.RealVar;
import java.util.function.Supplier;

/** Beta density on the open interval (0, 1). */
public class Beta implements ModelComponent {
  private final RealVar realization;
  private final Supplier<RealVar> alpha;
  private final Supplier<RealVar> beta;

  public Beta(RealVar realization, Supplier<RealVar> alpha, Supplier<RealVar> beta) {
    this.realization = realization;
    this.alpha = alpha;
    this.beta = beta;
  }

  @Override
  public double logDensity() {
    double x = realization.doubleValue();
    double a = alpha.get().doubleValue();
    double b = beta.get().doubleValue();
    if (!(x > 0 && x < 1 && a > 0 && b > 0)) return Double.NEGATIVE_INFINITY;
    return (a - 1) * Math.log(x) + (b - 1) * Math.log1p(-x) - org.apache.commons.math3.special.Beta.logBeta(a, b);
  }
}
