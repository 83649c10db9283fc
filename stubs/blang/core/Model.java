// Replacement of the outside modelling runtime that the models import (see README).
package blang.core;

import java.util.Collection;

/** A model: the factors of its joint density. */
public interface Model {
  Collection<ModelComponent> components();
}
