package app.util;

import java.util.Objects;

/**
 * Small static checks and comparisons shared across the app.
 */
public final class Preconditions {

	/**
	 * Returns the argument if it is non-null.
	 *
	 * @throws NullPointerException with the given message if {@code first} is null.
	 */
	public static <T> T requireNonNull(T first, String message) {
		return Objects.requireNonNull(first, message);
	}

	/**
	 * Checks that {@code i > 0}.
	 *
	 * @param i     a signed {@code int} value
	 * @param param the name of the parameter
	 * @return the input {@code i}
	 * @throws IllegalArgumentException if {@code i} is not positive
	 */
	public static int checkPositive(int i, String param) {
		if (i <= 0) {
			throw new IllegalArgumentException(param + " > 0 required but it was " + i);
		}
		return i;
	}

	/**
	 * Compares two {@code int} values.
	 *
	 * @param a the first {@code int} to compare
	 * @param b the second {@code int} to compare
	 * @return -1 if a < b; +1 if a > b; 0 if a == b
	 */
	public static int compareInts(int a, int b) {
		// Written out rather than a - b, which can overflow, e.g. compareInts(Integer.MIN_VALUE,
		// 1) would come out positive by subtraction.
		return a < b ? -1 : a > b ? 1 : 0;
	}

	/**
	 * Compares two {@code long} values.
	 *
	 * @param a the first {@code long} to compare
	 * @param b the second {@code long} to compare
	 * @return -1 if a < b; +1 if a > b; 0 if a == b
	 */
	public static int compareLongs(long a, long b) {
		return a < b ? -1 : a > b ? 1 : 0;
	}

	/**
	 * Returns true if the arguments are both {@code null} or both not {@code null} and equal.
	 */
	public static boolean equalObjects(Object a, Object b) {
		// a == b covers both null; otherwise a non-null a decides equality through its own equals.
		return a == b || (a != null && a.equals(b));
	}
}
