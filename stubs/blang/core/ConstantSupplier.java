// Replacement of the outside modelling runtime that the models import (see README).
package blang.core;

import java.util.function.Supplier;

/** A supplier that always returns the value it was given. */
public class ConstantSupplier<T> implements Supplier<T> {
  private final T value;

  public ConstantSupplier(T value) {
    this.value = value;
  }

  @Override
  public T get() {
    return value;
  }
}
