package com.mivorio.dev274283.app269762;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {

        int value;

        private SlidingPanel$SavedState(final Parcel in) {
            super(in);
            value = in.readInt();
        }

        SlidingPanel$SavedState(final Parcel in, final byte unused) {
            this(in);
        }

        /**
         * Write order must match the reading constructor: superclass state first, then value.
         */
        @Override public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        public static final Parcelable.Creator CREATOR = new SavedStateCreator();
    }
