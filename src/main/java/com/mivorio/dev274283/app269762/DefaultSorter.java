package com.mivorio.dev274283.app269762;

import android.content.ComponentName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The model's default sorter: each activity weighs the sum of its history records' weights, the
 * newest record counting fully and each older one 0.95 times the one after it; heaviest first.
 */
final class DefaultSorter implements ChangeSorter
{
	private static final float WEIGHT_DECAY = 0.95F;

	public void sort(List activities, List historyRecords)
	{
		Map componentToActivity = new HashMap();
		int activityCount = activities.size();
		for(int i=0; i<activityCount; i++)
		{
			ResolveWeight activity = (ResolveWeight)activities.get(i);
			activity.weight = 0.0F;
			componentToActivity.put(new ComponentName(activity.resolveInfo.activityInfo.packageName, activity.resolveInfo.activityInfo.name), activity);
		}
		float nextRecordWeight = 1.0F;
		for(int i=historyRecords.size() - 1; i>=0; i--)
		{
			HistoricalRecord record = (HistoricalRecord)historyRecords.get(i);
			ResolveWeight activity = (ResolveWeight)componentToActivity.get(record.activity);
			if(activity != null)
			{
				activity.weight += record.weight * nextRecordWeight;
				nextRecordWeight *= WEIGHT_DECAY;
			}
		}
		Collections.sort(activities);
	}
}
