// Replacement of the outside modelling runtime that the models import (see README).
package blang.types;

import blang.core.RealVar;

/** A latent real variable, which the sampler sets. */
public class LatentReal implements RealVar {
  private double value;

  public LatentReal(double value) {
    this.value = value;
  }

  @Override
  public double doubleValue() {
    return value;
  }

  public void set(double value) {
    this.value = value;
  }
}
