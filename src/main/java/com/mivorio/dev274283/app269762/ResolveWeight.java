package com.mivorio.dev274283.app269762;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class ResolveWeight
		implements Comparable {

	public final ResolveInfo resolveInfo;
	public float weight;
	final ActivityHistoryModel owner;

	public ResolveWeight(ActivityHistoryModel activityhistorymodel, ResolveInfo resolveinfo) {
		super();
		owner = activityhistorymodel;
		resolveInfo = resolveinfo;
	}

	/**
	 * Sorts by descending weight by subtracting float bit patterns; this matches numeric order
	 * only for non-negative weights.
	 */
	public int compareTo(Object obj) {
		ResolveWeight resolveweight = (ResolveWeight) obj;
		return Float.floatToIntBits(resolveweight.weight) - Float.floatToIntBits(weight);
	}

	/**
	 * Equality and hash use only weight, so different activities with equal weights compare equal.
	 */
	public boolean equals(Object obj) {
		if (this != obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ResolveWeight resolveweight = (ResolveWeight) obj;
			if (Float.floatToIntBits(weight) != Float.floatToIntBits(resolveweight.weight)) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		byte byte0 = 31;
		int i = byte0 + Float.floatToIntBits(weight);
		return i;
	}

	public String toString() {
		StringBuilder stringbuilder = new StringBuilder();
		ResolveInfo resolveinfo = resolveInfo;
		// BigDecimal prints the exact binary value, e.g. 0.1f shows as
		// 0.100000001490116119384765625.
		stringbuilder.append("[").append("resolveInfo:").append(resolveinfo.toString()).append("; weight:").append(new BigDecimal(weight)).append("]");
		return stringbuilder.toString();
	}
}
