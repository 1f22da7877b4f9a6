/*
 * Has only a private constructor, so null is the only value of this type.
 */
package checks;

/**
 * Marks the synthetic constructors that take a default-argument mask; never instantiated, always
 * passed as null.
 */
public final class ConstructorMarker {

  private ConstructorMarker() {
  }
}
