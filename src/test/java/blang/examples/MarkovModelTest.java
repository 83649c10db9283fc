/*
 * Checks MarkovModel's log density against a hand computation on a two-state chain, including the
 * empty chain, and checks that it gives -inf for states outside the range.
 */
package blang.examples;

import static org.junit.Assert.assertEquals;

import blang.core.ConstantSupplier;
import blang.core.IntVar;
import blang.types.Simplex;
import blang.types.StaticUtils;
import blang.types.TransitionMatrix;

import java.util.Arrays;

import org.junit.Test;

public class MarkovModelTest {

  private static double logDensity(int... states) {
    // Each state becomes a fixed IntVar. The initial distribution is (0.3, 0.7) and the transition
    // rows are (0.9, 0.1) and (0.2, 0.8).
    return new MarkovModel(Arrays.stream(states).mapToObj(state -> (IntVar) () -> state).toList(),
        new ConstantSupplier<Simplex>(new Simplex(new double[]{0.3, 0.7})),
        new ConstantSupplier<TransitionMatrix>(StaticUtils.transitionMatrix(new double[][]{{0.9, 0.1}, {0.2, 0.8}})))
        .logDensity();
  }

  @Test
  public void logDensityIsInitialProbabilityTimesTransitions() {
    // For the chain 0, 1, 1 the terms are the start at 0 (0.3), the move 0→1 (0.1) and the move
    // 1→1 (0.8). An empty chain gives 0.
    assertEquals(Math.log(0.3) + Math.log(0.1) + Math.log(0.8), logDensity(0, 1, 1), 1e-12);
    assertEquals(0.0, logDensity(), 0.0);
  }

  @Test
  public void stateOutsideTheStatesHasZeroDensity() {
    // State 2 fails the check on the first state, and -1 fails the check on the transition.
    assertEquals(Double.NEGATIVE_INFINITY, logDensity(2, 0), 0.0);
    assertEquals(Double.NEGATIVE_INFINITY, logDensity(0, -1), 0.0);
  }
}
