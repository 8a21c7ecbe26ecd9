/*
 * Serializes a copy of the model's history records as XML in the
 * historical-records/historical-record form that ReadHistoryTask parses, replacing the file of the
 * model's name. The copy is taken under model.mLock, so the file is written without holding the
 * lock. Whatever happens, canPersistHistory is set back to true at the end.
 */
package com.mivorio.dev274283.app269762;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes an ActivityHistoryModel's history records, oldest first, as XML to the file of its name
 * in the app's files.
 */
final class WriteHistoryTask implements Runnable
{
	private final ActivityHistoryModel model;

	WriteHistoryTask(ActivityHistoryModel model)
	{
		this.model = model;
	}
	public void run()
	{
		List records;
		synchronized(model.mLock)
		{
			// The copy lets other threads change historyRecords while the file is written.
			records = new ArrayList(model.historyRecords);
		}
		FileOutputStream out = null;
		try
		{
			// Private mode truncates any earlier content of the file.
			out = model.context.openFileOutput(model.historyFileName, Context.MODE_PRIVATE);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "historical-records");
			int size = records.size();
			for(int i=0; i<size; i++)
			{
				HistoricalRecord record = (HistoricalRecord)records.get(i);
				serializer.startTag(null, "historical-record");
				// flattenToString gives the form that unflattenFromString reads back in
				// ReadHistoryTask.
				serializer.attribute(null, "activity", record.activity.flattenToString());
				serializer.attribute(null, "time", String.valueOf(record.time));
				serializer.attribute(null, "weight", String.valueOf(record.weight));
				serializer.endTag(null, "historical-record");
			}
			serializer.endTag(null, "historical-records");
			serializer.endDocument();
		}
		catch(IOException e)
		{
			// Write errors are only logged.
			Log.e(ActivityHistoryModel.TAG, "Error writing historical record file: " + model.historyFileName, e);
		}
		finally
		{
			if(out != null)
			{
				try
				{
					out.close();
				}
				catch(IOException e)
				{
				}
			}
			// Because this sits in finally, the flag is reset even after an IOException.
			model.canPersistHistory = true;
		}
	}
}
