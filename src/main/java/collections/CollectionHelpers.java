package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import tuple.ValuePairs;

public abstract class CollectionHelpers {

  /**
   * Pairs the elements at the same position; the result is as long as the shorter input.
   */
  public static List zip(Collection first, Collection second) {
    List pairs = new ArrayList<>(Math.min(first.size(), second.size()));
    Iterator a = first.iterator();
    Iterator b = second.iterator();
    while (a.hasNext() && b.hasNext()) {
      pairs.add(ValuePairs.of(a.next(), b.next()));
    }
    return pairs;
  }
}
