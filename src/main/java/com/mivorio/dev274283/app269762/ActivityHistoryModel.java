/*
 * Keeps one shared model per history file name that lists the activities able to handle an intent,
 * orders them from a list of past choices, and notifies observers when that order changes.
 * getInstance creates or looks up the model and, when reading is allowed, queues a read of the
 * stored history on a background executor. Recording a choice appends a record, trims the list to
 * its size cap, queues a write and sorts the activities again. The activity list is filled only by
 * setIntent, so it must be called before activities can be chosen by index.
 */
package com.mivorio.dev274283.app269762;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ActivityHistoryModel extends DataSetObservable
{
	static final String TAG = ActivityHistoryModel.class.getSimpleName();
	private static final Object INSTANCE_LOCK = new Object();
	/**
	 * Maps each history file name, as passed in before any .xml suffix is added, to its single
	 * model; guarded by INSTANCE_LOCK.
	 */
	private static final Map sDataModelRegistry = new HashMap();
	/**
	 * A single thread runs every read and write task in the order they were submitted, so a write
	 * queued after a read cannot overtake it.
	 */
	private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
	final Object mLock = new Object();
	final Context context;
	final String historyFileName;
	private final List activities = new ArrayList();
	final List historyRecords = new ArrayList();
	private Intent historyIntent;
	private ChangeSorter sorter = new DefaultSorter();
	/**
	 * Maximum number of records kept; trimHistory drops the oldest records beyond this.
	 */
	private int historySize = 50;
	private ChooseListener chooseListener;
	/**
	 * The two flags alternate: queuing a read clears canReadHistory, and queuing a write clears
	 * canPersistHistory and sets canReadHistory again.
	 */
	private boolean canReadHistory = true;
	private boolean historyRead = false;
	boolean canPersistHistory = true;
	final Handler handler = new Handler();
	
	public static ActivityHistoryModel getInstance(Context context, String historyFileName)
	{
		ActivityHistoryModel dataModel;
		synchronized(INSTANCE_LOCK)
		{
			dataModel = (ActivityHistoryModel)sDataModelRegistry.get(historyFileName);
			if(dataModel == null)
			{
				dataModel = new ActivityHistoryModel(context, historyFileName);
				sDataModelRegistry.put(historyFileName, dataModel);
			}
			// read the stored history once, in the background
			synchronized(dataModel.mLock)
			{
				// A read is queued only when both flags are set; with an empty file name the
				// history is still marked as read, but no task runs.
				if(dataModel.canReadHistory && dataModel.canPersistHistory)
				{
					dataModel.canReadHistory = false;
					dataModel.historyRead = true;
					if(!TextUtils.isEmpty(dataModel.historyFileName))
						EXECUTOR.execute(new ReadHistoryTask(dataModel));
				}
			}
		}
		return dataModel;
	}
	private ActivityHistoryModel(Context context, String historyFileName)
	{
		this.context = context.getApplicationContext();
		// Example: "share" becomes "share.xml", while "share.xml" and an empty or null name are
		// kept as given.
		if(!TextUtils.isEmpty(historyFileName) && !historyFileName.endsWith(".xml"))
			this.historyFileName = historyFileName + ".xml";
		else
			this.historyFileName = historyFileName;
	}
	/**
	 * Throws IllegalStateException unless getInstance has already started a read, because
	 * historyRead is set only there.
	 */
	private boolean addHistoricalRecord(HistoricalRecord historicalRecord)
	{
		synchronized(mLock)
		{
			boolean added = historyRecords.add(historicalRecord);
			if(added)
			{
				canPersistHistory = true;
				trimHistory();
				synchronized(mLock)
				{
					if(!historyRead)
						throw new IllegalStateException("No preceding call to #readHistoricalData");
					if(canPersistHistory)
					{
						canPersistHistory = false;
						canReadHistory = true;
						if(!TextUtils.isEmpty(historyFileName))
							EXECUTOR.execute(new WriteHistoryTask(this));
					}
				}
				sortActivities();
			}
			return added;
		}
	}
	final void sortActivities()
	{
		synchronized(mLock)
		{
			if(sorter != null && !activities.isEmpty())
			{
				// The sorter receives a read-only view, so it can reorder the activities but
				// cannot change the history.
				sorter.sort(activities, Collections.unmodifiableList(historyRecords));
				notifyChanged();
			}
		}
	}
	/**
	 * Records are appended, so index 0 is the oldest; with historySize 50 and 53 records, the
	 * first 3 are removed. The shown caller holds mLock.
	 */
	final void trimHistory()
	{
		int excess = historyRecords.size() - historySize;
		if(excess > 0)
		{
			canPersistHistory = true;
			for(int i=0; i<excess; i++)
				historyRecords.remove(0);
		}
	}
	public final int getActivityCount()
	{
		int size;
		synchronized(mLock)
		{
			size = activities.size();
		}
		return size;
	}
	public final int getActivityIndex(ResolveInfo info)
	{
		int size = activities.size();
		for(int i=0; i<size; i++)
		{
			// Matches by reference, so only the ResolveInfo objects stored by setIntent are found;
			// any other object gives -1.
			if(((ResolveWeight)activities.get(i)).resolveInfo == info)
				return i;
		}
		return -1;
	}
	public final ResolveInfo getActivity(int index)
	{
		ResolveInfo resolveInfo;
		synchronized(mLock)
		{
			resolveInfo = ((ResolveWeight)activities.get(index)).resolveInfo;
		}
		return resolveInfo;
	}
	public final void setIntent(Intent intent)
	{
		synchronized(mLock)
		{
			// Passing the same intent object again does nothing. A new intent rebuilds the list
			// from the package manager and then sorts it, and observers are notified only if the
			// list is non-empty. A null intent clears the list and notifies.
			if(historyIntent != intent)
			{
				historyIntent = intent;
				activities.clear();
				if(historyIntent != null)
				{
					List resolveInfos = context.getPackageManager().queryIntentActivities(historyIntent, 0);
					int size = resolveInfos.size();
					for(int i=0; i<size; i++)
					{
						ResolveInfo info = (ResolveInfo)resolveInfos.get(i);
						activities.add(new ResolveWeight(this, info));
					}
					sortActivities();
				}
				else
					notifyChanged();
			}
		}
	}
	public final void setChooseListener(ChooseListener chooseListener)
	{
		this.chooseListener = chooseListener;
	}
	public final Intent chooseActivity(int index)
	{
		ResolveWeight chosenActivity = (ResolveWeight)activities.get(index);
		ComponentName component = new ComponentName(chosenActivity.resolveInfo.activityInfo.packageName, chosenActivity.resolveInfo.activityInfo.name);
		Intent choiceIntent = new Intent(historyIntent);
		choiceIntent.setComponent(component);
		// If the listener returns true, it handles the choice itself, so null is returned and
		// nothing is recorded; otherwise the choice is recorded with weight 1.
		if(chooseListener != null)
		{
			if(chooseListener.onChooseActivity())
				return null;
		}
		addHistoricalRecord(new HistoricalRecord(component, System.currentTimeMillis(), 1.0F));
		return choiceIntent;
	}
	public final ResolveInfo getDefaultActivity()
	{
		ResolveInfo resolveInfo;
		synchronized(mLock)
		{
			if(!activities.isEmpty())
				resolveInfo = ((ResolveWeight)activities.get(0)).resolveInfo;
			else
				resolveInfo = null;
		}
		return resolveInfo;
	}
	public final void setDefaultActivity(int index)
	{
		ResolveWeight newDefaultActivity = (ResolveWeight)activities.get(index);
		ResolveWeight oldDefaultActivity = (ResolveWeight)activities.get(0);
		// Example: if the first activity weighs 3.0 and the chosen one 1.0, the record weighs 3.0
		// - 1.0 + 5.0 = 7.0.
		float weight = oldDefaultActivity != null ? oldDefaultActivity.weight - newDefaultActivity.weight + 5.0F : 1.0F;
		ComponentName component = new ComponentName(
				newDefaultActivity.resolveInfo.activityInfo.packageName, 
				newDefaultActivity.resolveInfo.activityInfo.name);
		addHistoricalRecord(new HistoricalRecord(component, System.currentTimeMillis(), weight));
	}
}
