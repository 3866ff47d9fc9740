/*
 * Holds two values in final fields; equality and hash code combine both fields, so a pair can key
 * a map, and either field may be null.
 */
package com.netbotz.util;

import java.util.Objects;

/**
 * Two values held together; callers read the public fields directly.
 */
public class Pair<A, B> {
	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		// Any Pair matches whatever its type arguments, and Objects.equals counts two nulls as
		// equal.
		return o instanceof Pair<?, ?> p && Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
