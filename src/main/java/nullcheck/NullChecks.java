package nullcheck;

/**
 * Null checks for parameters and expression results that must not be null.
 */
public abstract class NullChecks {

  public static void checkParameterNotNull(Object value, String name) {
    if (value == null) {
      throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
  }

  public static void checkExpressionNotNull(Object value, String expression) {
    if (value == null) {
      throw new NullPointerException(expression + " must not be null");
    }
  }
}
