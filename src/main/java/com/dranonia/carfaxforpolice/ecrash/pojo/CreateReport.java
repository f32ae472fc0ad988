/*
 * Holds a case number and wraps it in a nested JSON payload for creating a report.
 */
package com.dranonia.carfaxforpolice.ecrash.pojo;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class CreateReport {

    @SerializedName("caseNumber")
    private String caseNumber;

    public String getCaseNumber() {
        return caseNumber;
    }

    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    /**
     * Nests the case number three levels deep and then under "formData". The result is
     * {"formData":{"caseInformation":{"caseNumberAndSpecialConditions":{"caseNumber":…}}}}.
     */
    public JsonObject toJsonObj(){

        JsonObject caseNumberAndSpecialConditions = new JsonObject();
        JsonObject caseInformation = new JsonObject();
        JsonObject createReport = new JsonObject();

        caseNumberAndSpecialConditions.addProperty("caseNumber", this.caseNumber);
        caseInformation.add("caseNumberAndSpecialConditions", caseNumberAndSpecialConditions);
        createReport.add("caseInformation", caseInformation);

        JsonObject createPayload = new JsonObject();
        createPayload.add("formData", createReport);

        return createPayload;
    }
}
