// Replacement of the outside modelling runtime that the models import (see README).
package blang.distributions;

import blang.core.IntVar;
import blang.core.ModelComponent;
import blang.core.RealVar;
import java.util.function.Supplier;
import org.apache.commons.math3.util.CombinatoricsUtils;

/** Binomial probability of a number of successes. */
public class Binomial implements ModelComponent {
  private final IntVar numberOfSuccesses;
  private final Supplier<IntVar> numberOfTrials;
  private final Supplier<RealVar> probabilityOfSuccess;

  public Binomial(IntVar numberOfSuccesses, Supplier<IntVar> numberOfTrials, Supplier<RealVar> probabilityOfSuccess) {
    this.numberOfSuccesses = numberOfSuccesses;
    this.numberOfTrials = numberOfTrials;
    this.probabilityOfSuccess = probabilityOfSuccess;
  }

  @Override
  public double logDensity() {
    int k = numberOfSuccesses.intValue();
    int n = numberOfTrials.get().intValue();
    double p = probabilityOfSuccess.get().doubleValue();
    if (!(k >= 0 && k <= n && p >= 0 && p <= 1)) return Double.NEGATIVE_INFINITY;
    // 0 * log(0) counts as 0, so p = 0 or 1 gives probability 1 to the one count it allows.
    return CombinatoricsUtils.binomialCoefficientLog(n, k)
        + (k == 0 ? 0 : k * Math.log(p)) + (k == n ? 0 : (n - k) * Math.log1p(-p));
  }
}
