// Replacement of the outside modelling runtime that the models import (see README).
package blang.types;

/** A probability distribution on the states 0 .. nStates() - 1. */
public class Simplex {
  private final double[] probabilities;

  public Simplex(double[] probabilities) {
    this.probabilities = probabilities;
  }

  public int nStates() {
    return probabilities.length;
  }

  public double get(int state) {
    return probabilities[state];
  }
}
