package ranges;

public abstract class IntRanges {

  public static int atLeast(int value, int minimum) {
    return Math.max(value, minimum);
  }
}
