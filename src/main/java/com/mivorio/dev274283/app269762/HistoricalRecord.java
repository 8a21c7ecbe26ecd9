package com.mivorio.dev274283.app269762;

import android.content.ComponentName;

/**
 * One choice in an ActivityHistoryModel's history: the activity chosen, when, and its weight.
 * Equal when all three are equal, so a history read back twice is not merged twice.
 */
final class HistoricalRecord
{
	final ComponentName activity;
	final long time;
	final float weight;

	HistoricalRecord(ComponentName activity, long time, float weight)
	{
		this.activity = activity;
		this.time = time;
		this.weight = weight;
	}
	public boolean equals(Object obj)
	{
		if(!(obj instanceof HistoricalRecord))
			return false;
		HistoricalRecord other = (HistoricalRecord)obj;
		return activity.equals(other.activity) && time == other.time && Float.floatToIntBits(weight) == Float.floatToIntBits(other.weight);
	}
	public int hashCode()
	{
		return (activity.hashCode() * 31 + (int)(time ^ (time >>> 32))) * 31 + Float.floatToIntBits(weight);
	}
}
