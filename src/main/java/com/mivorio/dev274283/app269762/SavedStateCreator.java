/*
 * Rebuilds SlidingPanel.SavedState objects from a parcel through its Parcel constructor and makes
 * typed arrays of them, as Parcelable requires.
 */
package com.mivorio.dev274283.app269762;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable.Creator of SlidingPanel.SavedState.
 */
final class SavedStateCreator implements Parcelable.Creator<SlidingPanel.SavedState>
{
	public SlidingPanel.SavedState createFromParcel(Parcel in)
	{
		return new SlidingPanel.SavedState(in);
	}
	public SlidingPanel.SavedState[] newArray(int size)
	{
		return new SlidingPanel.SavedState[size];
	}
}
