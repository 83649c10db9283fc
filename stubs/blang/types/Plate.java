// Replacement of the outside modelling runtime that the models import (see README).
package blang.types;

import java.util.List;

/** The keys that a plate ranges over. */
public record Plate<K>(List<Index<K>> indices) {
}
