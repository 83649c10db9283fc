// Replacement of the outside modelling runtime that the models import (see README).
package blang.types;

import blang.core.IntVar;

/** A latent integer variable, which the sampler sets. */
public class LatentInt implements IntVar {
  private int value;

  public LatentInt(int value) {
    this.value = value;
  }

  @Override
  public int intValue() {
    return value;
  }

  public void set(int value) {
    this.value = value;
  }
}
