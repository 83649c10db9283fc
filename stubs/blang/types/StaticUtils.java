// Replacement of the outside modelling runtime that the models import (see README).
package blang.types;

import blang.core.IntVar;
import blang.core.RealVar;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public class StaticUtils {
  /** n latent integers, each starting at 0. */
  public static List<IntVar> listOfIntVars(int n) {
    return Stream.<IntVar>generate(() -> new LatentInt(0)).limit(n).toList();
  }

  /** n latent reals, each starting at 0.5, inside both (0, 1) and (0, inf). */
  public static List<RealVar> listOfRealVars(int n) {
    return Stream.<RealVar>generate(() -> new LatentReal(0.5)).limit(n).toList();
  }

  /** One latent real starting at x. */
  public static RealVar realVar(double x) {
    return new LatentReal(x);
  }

  /** The uniform distribution on n states. */
  public static Simplex simplex(int n) {
    double[] probabilities = new double[n];
    Arrays.fill(probabilities, 1.0 / n);
    return new Simplex(probabilities);
  }

  public static TransitionMatrix transitionMatrix(double[][] rows) {
    return new TransitionMatrix(rows);
  }
}
