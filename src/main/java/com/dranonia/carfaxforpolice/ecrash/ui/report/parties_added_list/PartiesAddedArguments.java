/*
 * Carries the report mode and the preselected party type as a Parcelable, so both can travel in a
 * fragment's argument Bundle. The mode is stored as its int code and turned back into a
 * ReportOptionCode only when read. The parcel constructor must read the int and then the type, in
 * the same order that writeToParcel writes them.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.parties_added_list;

import android.os.Parcel;
import android.os.Parcelable;

import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;

public class PartiesAddedArguments implements Parcelable {

    private int code;

    private PartyTypeOption selectedType;

    public PartiesAddedArguments(ReportOptionCode code, PartyTypeOption selectedType) {
        this.code = code.getCode();
        this.selectedType = selectedType;
    }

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

    public ReportOptionCode getCode() {
        // Any stored code other than 1 comes back as EDIT.
        return ReportOptionCode.valueOf(code);
    }

    public PartyTypeOption getSelectedType() {
        return selectedType;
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
}
