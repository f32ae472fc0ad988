/*
 * Carries a new report's message, id and session id, mapped from JSON by Gson field names and
 * passable between Android components as a Parcelable.
 */
package com.dranonia.carfaxforpolice.ecrash.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NewReport implements Parcelable {

    @SerializedName("message")
    String message;

    @SerializedName("id")
    String reportId;

    @SerializedName("sessionId")
    String sessionId;

    public NewReport() {
    }

    /**
     * Reads the three strings in exactly the order writeToParcel writes them; changing one order
     * without the other would swap field values.
     */
    protected NewReport(Parcel in) {
        message = in.readString();
        reportId = in.readString();
        sessionId = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR so the platform can rebuild instances and arrays
     * from a Parcel.
     */
    public static final Creator<NewReport> CREATOR = new Creator<NewReport>() {
        @Override
        public NewReport createFromParcel(Parcel in) {
            return new NewReport(in);
        }

        @Override
        public NewReport[] newArray(int size) {
            return new NewReport[size];
        }
    };

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(reportId);
        dest.writeString(sessionId);
    }
}
