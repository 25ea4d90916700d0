/*
 * Holds a programme and the one after it in two mutable fields.
 */
package tv.wellelix;

public final class NowNextPair {

	public Programme now;
	public Programme next;
}
