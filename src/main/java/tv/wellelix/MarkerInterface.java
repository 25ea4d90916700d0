/*
 * Declares an interface with no members; implementing it adds no behaviour.
 */
package tv.wellelix;

public interface MarkerInterface {}
