// Replacement of the outside modelling runtime that the models import (see README).
package blang.types;

/** One key of a plate: the plate's name (its column in the data) and the key. */
public record Index<K>(String plateName, K key) {
}
