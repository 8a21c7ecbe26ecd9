/*
 * Pairs a ResolveInfo with a mutable weight so lists of them can be sorted. Equality and hashing
 * depend on the weight alone, not on resolveInfo or owner.
 */
package com.mivorio.dev274283.app269762;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class ResolveWeight
		implements Comparable {

	public final ResolveInfo resolveInfo;
	public float weight;
	final ActivityHistoryModel owner;

	public ResolveWeight(ActivityHistoryModel owner, ResolveInfo resolveInfo) {
		this.owner = owner;
		this.resolveInfo = resolveInfo;
	}

	public int compareTo(Object obj) {
		ResolveWeight other = (ResolveWeight) obj;
		// For non-negative weights the float bit patterns order like the values, giving descending
		// order. For example, this 1.0 against other 2.0 returns a positive number, so 2.0 sorts
		// first.
		return Float.floatToIntBits(other.weight) - Float.floatToIntBits(weight);
	}

	public boolean equals(Object obj) {
		if (this != obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ResolveWeight other = (ResolveWeight) obj;
			if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight)) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		return 31 + Float.floatToIntBits(weight);
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		// BigDecimal prints the float's exact binary value.
		builder.append("[").append("resolveInfo:").append(resolveInfo.toString()).append("; weight:").append(new BigDecimal(weight)).append("]");
		return builder.toString();
	}
}
