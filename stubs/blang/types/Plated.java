// Replacement of the outside modelling runtime that the models import (see README).
package blang.types;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** One variable per index of a plate, made on first use and the same at each later call. */
public class Plated<T> {
  private final Function<Index<?>, T> valueOf;
  private final Map<Index<?>, T> values = new LinkedHashMap<>();

  public Plated(Function<Index<?>, T> valueOf) {
    this.valueOf = valueOf;
  }

  public T get(Index<?> index) {
    return values.computeIfAbsent(index, valueOf);
  }

  /** The variables made so far, by index. */
  public Map<Index<?>, T> values() {
    return values;
  }
}
