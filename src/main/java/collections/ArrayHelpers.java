package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ArrayHelpers {

  public static List toList(Object[] array) {
    return new ArrayList<>(Arrays.asList(array));
  }
}
