/*
 * Carries the report option code and the chosen party type into PartiesAddedListFragment's
 * arguments as a Parcelable.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.partiesaddedlist;

import android.os.Parcel;
import android.os.Parcelable;

import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;

public class PartiesAddedArguments implements Parcelable {

    /**
     * Stored as its int code so it can be written with writeInt.
     */
    private int code;
    private PartyTypeOption selectedType;

    public PartiesAddedArguments(ReportOptionCode code, PartyTypeOption selectedType) {
        this.code = code.getCode();
        this.selectedType = selectedType;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: code first, then the party
     * type.
     */
    protected PartiesAddedArguments(Parcel in) {
        code = in.readInt();
        selectedType = in.readParcelable(PartyTypeOption.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeParcelable(selectedType, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PartiesAddedArguments> CREATOR = new Creator<PartiesAddedArguments>() {
        @Override
        public PartiesAddedArguments createFromParcel(Parcel in) {
            return new PartiesAddedArguments(in);
        }

        @Override
        public PartiesAddedArguments[] newArray(int size) {
            return new PartiesAddedArguments[size];
        }
    };

    /**
     * Maps the int back through ReportOptionCode.valueOf, so any code other than 1 reads back as
     * EDIT.
     */
    public ReportOptionCode getCode() {
        return ReportOptionCode.valueOf(code);
    }

    public PartyTypeOption getSelectedType() {
        return selectedType;
    }
}
