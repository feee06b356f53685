package collections;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tuple.ValuePair;

public abstract class MapHelpers {

  public static Map emptyMap() {
    return Collections.emptyMap();
  }

  /**
   * A hash map capacity that holds expectedSize entries at the default load factor of 0.75.
   */
  public static int mapCapacity(int expectedSize) {
    if (expectedSize < 3) {
      return expectedSize + 1;
    }
    return (int) (expectedSize / 0.75f + 1.0f);
  }

  /**
   * Keeps the order of the pairs; a later pair with the same first value replaces an earlier one.
   */
  public static Map toMap(List pairs) {
    Map map = new LinkedHashMap<>(mapCapacity(pairs.size()));
    for (Object pair : pairs) {
      map.put(((ValuePair) pair).first(), ((ValuePair) pair).second());
    }
    return map;
  }
}
