// Replacement of the outside modelling runtime that the models import (see README).
package blang.core;

/** One factor of the joint density. */
public interface ModelComponent {
  double logDensity();
}
