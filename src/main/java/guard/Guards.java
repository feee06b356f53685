package guard;

public abstract class Guards {

  public static Object requireNotNull(Object value) {
    if (value == null) {
      throw new NullPointerException("Argument must not be null");
    }
    return value;
  }
}
