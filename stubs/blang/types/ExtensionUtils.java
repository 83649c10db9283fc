// Replacement of the outside modelling runtime that the models import (see README).
package blang.types;

import blang.core.IntVar;
import java.util.List;

public class ExtensionUtils {
  /** The element at the variable's current value. */
  public static <T> T get(List<T> list, IntVar index) {
    return list.get(index.intValue());
  }
}
