package tuple;

public abstract class ValuePairs {

  public static ValuePair of(Object first, Object second) {
    return new ValuePair(first, second);
  }
}
