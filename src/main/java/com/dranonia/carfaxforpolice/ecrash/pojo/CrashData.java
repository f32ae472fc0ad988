package com.dranonia.carfaxforpolice.ecrash.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One draft report of the agency, as listed by the ecrash server.
 */
public class CrashData {

    @SerializedName("id")
    String id;

    @SerializedName("caseNumber")
    String caseNumber;

    @SerializedName("updatedAt")
    Date updatedAt;

    /**
     * Version of the form format the report was saved with; null for reports of the current one.
     */
    @SerializedName("frontendVersion")
    Integer frontendVersion;

    public String getId() {
        return id;
    }

    public String getCaseNumber() {
        return caseNumber;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Integer getFrontendVersion() {
        return frontendVersion;
    }
}
