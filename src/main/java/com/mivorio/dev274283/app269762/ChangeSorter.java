package com.mivorio.dev274283.app269762;

import java.util.List;

/**
 * Orders the resolved activities of an ActivityHistoryModel from its history records.
 */
interface ChangeSorter
{
	/**
	 * Reorders activities (ResolveWeight items) in place; historyRecords (HistoricalRecord items,
	 * oldest first) is read-only.
	 */
	void sort(List activities, List historyRecords);
}
