package blang.examples;

import blang.core.IntVar;
import blang.core.ModelComponent;
import blang.types.Simplex;
import blang.types.TransitionMatrix;

import java.util.List;
import java.util.function.Supplier;

/**
 * A Markov chain over a sequence of latent states: the first state is drawn from the initial
 * distribution and each later one from the row of the transition matrix of the state before it.
 */
public class MarkovModel implements ModelComponent {

  private final List<IntVar> chain;
  private final Supplier<Simplex> initialDistSupplier;
  private final Supplier<TransitionMatrix> transMtxSupplier;

  public MarkovModel(List<IntVar> chain, Supplier<Simplex> initialDistSupplier, Supplier<TransitionMatrix> transMtxSupplier) {
    this.chain = chain;
    this.initialDistSupplier = initialDistSupplier;
    this.transMtxSupplier = transMtxSupplier;
  }

  @Override
  public double logDensity() {
    if (chain.isEmpty()) {
      return 0.0;
    }
    Simplex initialDist = initialDistSupplier.get();
    TransitionMatrix transMtx = transMtxSupplier.get();
    int previous = chain.get(0).intValue();
    if (previous < 0 || previous >= initialDist.nStates()) {
      return Double.NEGATIVE_INFINITY;
    }
    double sum = Math.log(initialDist.get(previous));
    for (int t = 1; t < chain.size(); t++) {
      int current = chain.get(t).intValue();
      if (current < 0 || current >= transMtx.nStates() || previous >= transMtx.nStates()) {
        return Double.NEGATIVE_INFINITY;
      }
      sum += Math.log(transMtx.get(previous, current));
      previous = current;
    }
    return sum;
  }
}
