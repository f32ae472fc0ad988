/*
 * Carries a passenger's index in its party's passenger array as a Parcelable, so the index can be
 * kept in a fragment's arguments bundle and restored when the fragment is re-created.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.passenger;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectedPassenger implements Parcelable {
    private int index;
    public SelectedPassenger(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    protected SelectedPassenger(Parcel in) {
        index = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds an instance by reading back the single int that writeToParcel wrote.
     */
    public static final Creator<SelectedPassenger> CREATOR = new Creator<SelectedPassenger>() {
        @Override
        public SelectedPassenger createFromParcel(Parcel in) {
            return new SelectedPassenger(in);
        }

        @Override
        public SelectedPassenger[] newArray(int size) {
            return new SelectedPassenger[size];
        }
    };

}
