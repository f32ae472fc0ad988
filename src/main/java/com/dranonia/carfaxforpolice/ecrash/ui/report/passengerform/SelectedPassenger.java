/*
 * Carries a passenger's zero-based index through a Bundle as a Parcelable. writeToParcel and the
 * Parcel constructor write and read the single int in the same order, and CREATOR rebuilds
 * instances from a Parcel.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.passengerform;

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
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
    }

    @SuppressWarnings("unused")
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
