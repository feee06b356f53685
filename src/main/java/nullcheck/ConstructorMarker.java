package nullcheck;

/**
 * Marks a synthetic constructor; it is never created.
 */
public final class ConstructorMarker {
  private ConstructorMarker() {
  }
}
