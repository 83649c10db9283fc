// Replacement of the outside modelling runtime that the models import (see README).
package blang.types;

/** Transition probabilities between the states 0 .. nStates() - 1, one row per state. */
public class TransitionMatrix {
  private final double[][] rows;

  public TransitionMatrix(double[][] rows) {
    this.rows = rows;
  }

  public int nStates() {
    return rows.length;
  }

  public double get(int from, int to) {
    return rows[from][to];
  }
}
