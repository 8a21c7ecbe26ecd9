/*
 * Loads stored history records from an XML file in the app's private files and merges them into
 * the model's in-memory list, then posts a trim and sort to the model's handler. run opens
 * model.historyFileName and parses a historical-records root holding historical-record elements,
 * each with activity, time and weight attributes. A missing file or any XML or IO error ends the
 * run with the model untouched. The merge and list swap happen under model.mLock, the same lock
 * WriteHistoryTask takes to copy the list.
 */
package com.mivorio.dev274283.app269762;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads an ActivityHistoryModel's history from the XML file of its name in the app's files, puts
 * the records not yet held before the ones added since, then trims and sorts on the model's thread.
 */
final class ReadHistoryTask implements Runnable
{
	private final ActivityHistoryModel model;

	ReadHistoryTask(ActivityHistoryModel model)
	{
		this.model = model;
	}
	public void run()
	{
		FileInputStream in;
		try
		{
			in = model.context.openFileInput(model.historyFileName);
		}
		catch(FileNotFoundException e)
		{
			// A missing file means no history was ever written, so the model keeps what it holds.
			return; // nothing stored yet
		}
		List readRecords = new ArrayList();
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// This skips the prolog and anything else before the first start tag. On a document
			// with no elements the loop stops at END_DOCUMENT, getName returns null and the root
			// check below throws.
			int type = parser.next();
			while(type != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG)
				type = parser.next();
			if(!"historical-records".equals(parser.getName()))
				throw new XmlPullParserException("Share records file does not start with historical-records tag.");
			while((type = parser.next()) != XmlPullParser.END_DOCUMENT)
			{
				// Only start tags are examined, and every one of them must be historical-record,
				// so a nested or foreign element aborts the whole read.
				if(type != XmlPullParser.START_TAG)
					continue;
				if(!"historical-record".equals(parser.getName()))
					throw new XmlPullParserException("Share records file not well-formed.");
				ComponentName activity = ComponentName.unflattenFromString(parser.getAttributeValue(null, "activity"));
				long time = Long.parseLong(parser.getAttributeValue(null, "time"));
				float weight = Float.parseFloat(parser.getAttributeValue(null, "weight"));
				readRecords.add(new HistoricalRecord(activity, time, weight));
			}
		}
		catch(XmlPullParserException e)
		{
			// A parse error throws away the records read so far, so a file is merged whole or not
			// at all.
			Log.e(ActivityHistoryModel.TAG, "Error reading historical record file: " + model.historyFileName, e);
			return;
		}
		catch(IOException e)
		{
			Log.e(ActivityHistoryModel.TAG, "Error reading historical record file: " + model.historyFileName, e);
			return;
		}
		finally
		{
			// The stream is closed on every path, including the early returns above, and a failing
			// close is ignored.
			try
			{
				in.close();
			}
			catch(IOException e)
			{
			}
		}
		synchronized(model.mLock)
		{
			// The records from the file go in first and the records already in memory after them,
			// and the LinkedHashSet keeps that order. For example, file A, B and memory C give A,
			// B, C.
			Set records = new LinkedHashSet(readRecords);
			records.addAll(model.historyRecords);
			// When the merge adds no entries, the current list and its order stay as they are and
			// no trim or sort is posted.
			if(records.size() == model.historyRecords.size())
				return;
			model.historyRecords.clear();
			model.historyRecords.addAll(records);
		}
		// Trimming and sorting run later on the model's handler, again under mLock.
		model.handler.post(new Runnable()
		{
			public void run()
			{
				synchronized(model.mLock)
				{
					model.trimHistory();
					model.sortActivities();
				}
			}
		});
	}
}
