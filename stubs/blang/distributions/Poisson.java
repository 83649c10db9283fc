// Replacement of the outside modelling runtime that the models import (see README).
package blang.distributions;

import blang.core.IntVar;
import blang.core.ModelComponent;
import blang.core.RealVar;
import java.util.function.Supplier;
import org.apache.commons.math3.util.CombinatoricsUtils;

/** Poisson probability of a count, for a mean above 0. */
public class Poisson implements ModelComponent {
  private final IntVar realization;
  private final Supplier<RealVar> mean;

  public Poisson(IntVar realization, Supplier<RealVar> mean) {
    this.realization = realization;
    this.mean = mean;
  }

  @Override
  public double logDensity() {
    int k = realization.intValue();
    double m = mean.get().doubleValue();
    if (!(k >= 0 && m > 0)) return Double.NEGATIVE_INFINITY;
    return k * Math.log(m) - m - CombinatoricsUtils.factorialLog(k);
  }
}
