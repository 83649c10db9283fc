// Replacement of the outside modelling runtime that the models import (see README).
package blang.core;

/** Builds a model from the fields the runner filled. */
public interface ModelBuilder {
  Model build();
}
