/*
 * Holds one crash report's JSON as two copies: the server's last known version and an editable
 * deep copy, plus the report id and an edit-session id. createFormData fetches the report through
 * the eCrash service, copies it, then opens an edit session. The create, get and save helpers walk
 * formData, partiesInvolved and each party's members on the editable copy, and saveFormData sends
 * that copy with the session id and makes it the new baseline on success. Scanned licenses and
 * vehicle documents are written through a FormDataUpdater from its factory, and the object travels
 * in a Parcel as JSON strings.
 */
package com.dranonia.carfaxforpolice.ecrash_base.util.form_data;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dranonia.carfaxforpolice.ErrorHandlingCallback;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.RetrofitError;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.util.formDataKeys.FormDataKeys;
import com.dranonia.carfaxforpolice.ecrash_base.util.formDataKeys.KeysFactory;
import com.dranonia.carfaxforpolice.ecrash_base.util.form_data.form_data_updaters.FormDataUpdater;
import com.dranonia.carfaxforpolice.ecrash_base.util.form_data.form_data_updaters.FormDataUpdatersFactory;
import com.dranonia.carfaxforpolice.network.API;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.DriverLicense;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleDocument;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import static com.dranonia.carfaxforpolice.ecrash_base.util.formDataKeys.FormDataKeys.*;

/**
 * Every tree helper dereferences modifiedFormData, which stays null until loadFormData succeeds or
 * a parcel carrying a non-empty copy is read.
 */
public class FormData implements Parcelable {
    private String reportId;
    /**
     * Editable deep copy; helpers hand out its sub-objects by reference, so callers' changes land
     * here directly and show up in isModified.
     */
    private JsonObject modifiedFormData;
    /**
     * Baseline for isModified; it is replaced only on a successful load or a successful save.
     */
    private JsonObject originalFormData;
    private String sessionId;
    /**
     * Read from Settings on every construction, including unparceling, since field initializers
     * run for each constructor.
     */
    private String stateName = Settings.getInstance().getAgencyState();

    /**
     * Enum.valueOf throws if stateName is null or matches no State constant, so the agency state
     * must be set before any FormData is built.
     */
    private State currentState = State.valueOf(stateName);

    /**
     * Not written to the Parcel; each construction gets a fresh updater from the factory.
     */
    private FormDataUpdater formDataUpdater = new FormDataUpdatersFactory().getFormDataUpdater();

    /**
     * Receives the outcome of load, session start and save; success gets the raw Retrofit response
     * of whichever call ended the chain.
     */
    public interface FormDataCallback {
        void success(Response response);

        void failure(RetrofitError error);
    }

    private FormData() {
    }

    /**
     * Must read in the same order writeToParcel writes: original, modified, reportId, sessionId.
     * An empty string stands for a null tree and leaves that field null.
     */
    protected FormData(Parcel in) {
        final String originalFormString = in.readString();
        if (!TextUtils.isEmpty(originalFormString)) {
            originalFormData = new Gson()
                    .fromJson(originalFormString, JsonObject.class);
        }

        final String modifiedFormString = in.readString();
        if (!TextUtils.isEmpty(modifiedFormString)) {
            modifiedFormData = new Gson().fromJson(modifiedFormString, JsonObject.class);
        }

        reportId = in.readString();
        sessionId = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null trees are written as empty strings, which the reading constructor turns back into
        // null.
        dest.writeString(originalFormData != null ? originalFormData.toString() : "");
        dest.writeString(modifiedFormData != null ? modifiedFormData.toString() : "");
        dest.writeString(reportId);
        dest.writeString(sessionId);

    }

    @Override
    public int describeContents() {
        // Nothing in the parcel is a file descriptor, so no content flags are set.
        return 0;
    }

    public static final Creator<FormData> CREATOR = new Creator<FormData>() {
        @Override
        public FormData createFromParcel(Parcel in) {
            return new FormData(in);
        }

        @Override
        public FormData[] newArray(int size) {
            return new FormData[size];
        }
    };

    /**
     * Returns at once; both trees stay null until the fetch completes, and the listener hears of
     * success only after the edit session has also started.
     */
    public static FormData createFormData(Activity activity, String reportId, final FormDataCallback listener) {
        FormData result = new FormData();
        result.reportId = reportId;
        result.loadFormData(activity, listener, true);
        return result;
    }

    public void loadFormData(final Activity activity, final FormDataCallback listener, final boolean startSession) {
        API.getECrashService()
                .getReportDetails(reportId)
                .enqueue(new ErrorHandlingCallback<JsonObject>(activity, R.string.http_ecrash_error_message) {
                    @Override
                    public void success(Response<JsonObject> response) {
                        // With an empty body neither tree changes and the listener is not called.
                        if (response.body() != null) {
                            originalFormData = response.body();
                            // A Gson round trip makes a deep copy, so edits to the modified tree
                            // never touch the original and isModified can compare the two.
                            modifiedFormData = new Gson().fromJson(response.body().toString(), JsonObject.class);
                            // When chaining, the listener gets the session response instead of
                            // this one.
                            if (startSession) {
                                startEditSession(activity, listener);
                            } else if (listener != null) {
                                listener.success(response);
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (listener != null) {
                            listener.failure(error);
                        }

                        // The listener is told first, then the base callback's own error handling
                        // runs.
                        super.failure(error);
                    }
                });
    }

    /**
     * Posts an empty JSON object for reportId; sessionId keeps its previous value when the
     * response lacks that member.
     */
    public void startEditSession(final Activity activity, final FormDataCallback listener) {
        API.getECrashService()
                .startEditSession(reportId, new JsonObject())
                .enqueue(new ErrorHandlingCallback<JsonObject>(activity, R.string.http_ecrash_error_message) {
                    @Override
                    public void success(Response<JsonObject> response) {
                        if (response.body() != null && response.body().has(SESSION_ID)) {
                            sessionId = response.body().get(SESSION_ID).getAsString();
                        }

                        if (listener != null) {
                            listener.success(response);
                        }
                    }

                    @Override
                    public void failure(RetrofitError<JsonObject> error) {
                        // Only the listener is told here; the base class failure handling is not
                        // invoked, unlike in loadFormData.
                        if (listener != null) {
                            listener.failure(error);
                        }
                    }
                });
    }

    /**
     * Does nothing and calls no listener when isModified is false, which includes the case where
     * either tree is null.
     */
    public void saveFormData(Activity activity, FormDataCallback listener) {
        if (!isModified()) {
            return;
        }

        // The session id goes onto a copy so it never enters modifiedFormData; a null sessionId is
        // sent as an empty string.
        final JsonObject newForm = new Gson().fromJson(modifiedFormData.toString(), JsonObject.class);
        newForm.addProperty(SESSION_ID, sessionId != null ? sessionId : "");

        API.getECrashService()
                .putReportDetails(newForm, reportId)
                .enqueue(new ErrorHandlingCallback<JsonObject>(activity, R.string.http_ecrash_error_message) {
                    @Override
                    public void success(Response<JsonObject> response) {
                        // Dropping the session id before adopting the copy keeps the baseline
                        // equal to modifiedFormData as it was sent, so isModified turns false
                        // unless edits happened while the request was in flight.
                        newForm.remove(SESSION_ID);
                        originalFormData = new Gson().fromJson(newForm.toString(), JsonObject.class);

                        if (listener != null) {
                            listener.success(response);
                        }
                    }

                    @Override
                    public void failure(RetrofitError<JsonObject> error) {
                        // Only an HTTP 409 reaches the listener; every other failure, including
                        // one with no response, goes to the base handling and the listener is not
                        // called.
                        if (listener != null && error.getResponse() != null && error.getResponse().code() == 409) {
                            listener.failure(error);
                        } else {
                            super.failure(error);
                        }
                    }
                });
    }

    /**
     * Creates formData and partiesInvolved when absent and appends an empty party. Its id is one
     * above the count before appending: with two parties the new one gets id 3. Ids count from 1
     * while getParty takes a 0-based index, so the new party sits at index size minus one.
     */
    public JsonObject createNewParty() {
        if (!modifiedFormData.has(FORM_DATA)) {
            modifiedFormData.add(FORM_DATA, new JsonObject());
        }

        JsonObject form = (JsonObject) modifiedFormData.get(FORM_DATA);
        if (!form.has(PARTIES_INVOLVED)) {
            form.add(PARTIES_INVOLVED, new JsonArray());
        }

        JsonArray parties = (JsonArray) form.get(PARTIES_INVOLVED);
        JsonObject newParty = new JsonObject();
        newParty.addProperty(ID, parties.size() + 1);

        parties.add(newParty);

        return newParty;
    }

    /**
     * Unlike getParty, this creates the formData object when it is missing, so it returns an
     * object whenever data has been loaded.
     */
    public JsonObject getModifiedForm() {
        if (!modifiedFormData.has(FORM_DATA)) {
            modifiedFormData.add(FORM_DATA, new JsonObject());
        }

        return (JsonObject) modifiedFormData.get(FORM_DATA);
    }

    /**
     * Lookup only: returns null when formData or partiesInvolved is missing, or when partyIndex is
     * at or past the end, without creating anything. Every per-party helper below starts here.
     */
    public JsonObject getParty(int partyIndex) {
        if (!modifiedFormData.has(FORM_DATA)) {
            return null;
        }

        JsonObject form = (JsonObject) modifiedFormData.get(FORM_DATA);
        if (!form.has(PARTIES_INVOLVED)) {
            return null;
        }

        JsonArray parties = (JsonArray) form.get(PARTIES_INVOLVED);
        if (partyIndex >= parties.size()) {
            return null;
        }

        return (JsonObject) parties.get(partyIndex);
    }

    /**
     * Reuses an existing insurance object or makes an empty one; the add re-attaches the same
     * object in the first case and attaches the new one in the second. Returns null when the party
     * is missing.
     */
    public JsonObject createInsurance(int partyIndex) {
        JsonObject party = getParty(partyIndex);
        JsonObject result;
        if (party == null) {
            return null;

        } else if (party.has(INSURANCE)) {
            result = (JsonObject) party.get(INSURANCE);

        } else {
            result = new JsonObject();
        }

        party.add(INSURANCE, result);
        return result;
    }

    public JsonObject getInsurance(int partyIndex) {
        JsonObject party = getParty(partyIndex);
        if (party == null) {
            return null;
        }

        // Also null when the party has no insurance member.
        return (JsonObject) party.get(INSURANCE);
    }

    public boolean saveInsurance(int partyIndex, JsonObject insurance) {
        JsonObject party = getParty(partyIndex);
        if (party == null) {
            return false;
        }

        // Replaces any existing insurance object wholesale.
        party.add(INSURANCE, insurance);

        return true;
    }

    /**
     * Same get-or-create as createInsurance, under the state-specific key from KeysFactory. It
     * also ensures nameAndAddress and license objects exist inside, which saveDriver casts and
     * passes on.
     */
    public JsonObject createDriver(int partyIndex) {
        JsonObject party = getParty(partyIndex);
        JsonObject result;
        if (party == null) {
            return null;

        }


        String driverKey = KeysFactory.Companion.getDriverKey(currentState);

        if (party.has(driverKey)) {
            result = (JsonObject) party.get(driverKey);

        } else {
            result = new JsonObject();
        }


        party.add(driverKey, result);

        if (!result.has(NAME_AND_ADDRESS)) {
            result.add(NAME_AND_ADDRESS, new JsonObject());
        }

        if (!result.has(LICENSE)) {
            result.add(LICENSE, new JsonObject());
        }

        return result;
    }

    public JsonObject getDriver(int partyIndex) {
        JsonObject party = getParty(partyIndex);
        if (party == null) {
            return null;
        }

        // Looked up under the same state key as createDriver; null when that member is absent.
        return (JsonObject) party.get(KeysFactory.Companion.getDriverKey(currentState));
    }

    public boolean saveDriver(int partyIndex, JsonObject driver) {
        JsonObject party = getParty(partyIndex);
        if (party == null) {
            return false;
        }

        party.add(KeysFactory.Companion.getDriverKey(currentState), driver);

        return true;
    }

    /**
     * Fills the driver from a scanned license by passing the license and the two sub-objects that
     * createDriver guarantees to the updater. Returns an empty list when the party or the license
     * is missing; in the latter case the driver objects are still created.
     */
    public List<Integer> saveDriver(int partyIndex, DriverLicense driverLicense) {
        JsonObject party = getParty(partyIndex);
        if (party == null) {
            return new ArrayList<>();
        }

        JsonObject driver = createDriver(partyIndex);

        if (driver != null && driverLicense != null) {

            final JsonObject driverLicensePath = (JsonObject) driver.get(LICENSE);
            final JsonObject driverAddressInfoPath = (JsonObject) driver.get(NAME_AND_ADDRESS);
            return this.formDataUpdater.saveDriver(driverLicensePath, driverAddressInfoPath, driverLicense);
        }

        return new ArrayList<>();
    }

    /**
     * Ensures a passengers array exists and returns the party, not the array; savePassenger needs
     * this first, because getPassenger returns null without it.
     */
    public JsonObject createPassenger(int partyIndex) {
        JsonObject party = getParty(partyIndex);
        if (party == null) {
            return null;
        }

        if (!party.has(PASSENGERS)) {
            party.add(PASSENGERS, new JsonArray());
        }

        return party;
    }

    public JsonArray getPassenger(int partyIndex) {
        JsonObject party = getParty(partyIndex);
        if (party == null) {
            return null;
        }

        return (JsonArray) party.get(PASSENGERS);
    }

    /**
     * Returns 0 when the party or the member is missing or when passengers is not an array.
     */
    public Integer getPassengersNumber(int partyIndex) {
        JsonObject party = getParty(partyIndex);
        if (party != null && party.has(PASSENGERS) && party.get(PASSENGERS).isJsonArray()) {
            return ((JsonArray) party.get(PASSENGERS)).size();
        }
        return 0;
    }

    public boolean savePassenger(int partyIndex, JsonArray passengers) {
        JsonObject party = getParty(partyIndex);
        if (party == null) {
            return false;
        }

        party.add(PASSENGERS, passengers);

        return true;
    }

    /**
     * Builds a new passenger with empty nameAndAddress and license objects, numbers it one above
     * the current array size (with one passenger already, the new one gets id 2), lets the updater
     * fill it, then appends it. Returns an empty list and adds nothing when the array or the
     * license is missing.
     */
    public List<Integer> savePassenger(int partyIndex, DriverLicense driverLicense, String type) {
        JsonArray passengers = getPassenger(partyIndex);
        if (passengers == null || driverLicense == null) {
            return new ArrayList<>();
        }

        JsonObject passenger = new JsonObject();

        if (!passenger.has(NAME_AND_ADDRESS)) {
            passenger.add(NAME_AND_ADDRESS, new JsonObject());
        }

        if (!passenger.has(LICENSE)) {
            passenger.add(LICENSE, new JsonObject());
        }


        passenger.addProperty(ID, passengers.size() + 1);
        passenger.addProperty(TYPE, type);

        final List<Integer> fetchedFields = this.addPassengerInfo(driverLicense, passenger);

        // Appended only after the updater returns, so the array does not gain an entry if filling
        // throws.
        passengers.add(passenger);

        return fetchedFields;
    }

    /**
     * passengerIndex is 0-based and must lie inside the array. The id is reset to passengerIndex
     * plus one, so index 0 gets id 1, and the type is replaced before the updater rewrites the
     * data.
     */
    public List<Integer> updatePassenger(int partyIndex, DriverLicense driverLicense, String type, int passengerIndex) {
        JsonArray passengers = getPassenger(partyIndex);
        if (passengers != null && driverLicense != null) {
            JsonObject passenger = (JsonObject) passengers.get(passengerIndex);

            if (!passenger.has(NAME_AND_ADDRESS)) {
                passenger.add(NAME_AND_ADDRESS, new JsonObject());
            }

            if (!passenger.has(LICENSE)) {
                passenger.add(LICENSE, new JsonObject());
            }

            passenger.addProperty(ID, passengerIndex + 1);
            passenger.addProperty(TYPE, type);

            final List<Integer> fetchedFields = this.addPassengerInfo(driverLicense, passenger);

            // The element was edited in place, so this stores the same object back.
            passengers.set(passengerIndex, passenger);
            return fetchedFields;
        }

        return new ArrayList<>();
    }


    /**
     * Picks the objects that receive license data and name-and-address data, then hands them to
     * the updater.
     */
    private List<Integer> addPassengerInfo(DriverLicense driverLicense, JsonObject passenger) {
        final JsonObject passengerLicenseInfoPath = this.getPassengerLicenseInfoPath(passenger);
        final JsonObject passengerAddressInfoPath = (JsonObject) passenger.get(NAME_AND_ADDRESS);

        return this.formDataUpdater.addPassengerInfo(passengerLicenseInfoPath, passengerAddressInfoPath, driverLicense);
    }

    private JsonObject getPassengerLicenseInfoPath(JsonObject passenger) {
        // For PA the license data goes into nameAndAddress, so both paths given to the updater are
        // the same object; other states use the separate license object.
        if (currentState == State.PA) {
            return (JsonObject) passenger.get(NAME_AND_ADDRESS);
        }
        return (JsonObject) passenger.get(LICENSE);
    }

    /**
     * Get-or-create of the party's vehicleInformation that ensures vehicleDetails and owner
     * objects inside; returns null when the party is missing.
     */
    public JsonObject createVehicle(int partyIndex) {
        JsonObject party = getParty(partyIndex);
        JsonObject result;
        if (party == null) {
            return null;

        } else if (party.has(VEHICLE_INFORMATION)) {
            result = (JsonObject) party.get(VEHICLE_INFORMATION);

        } else {
            result = new JsonObject();
        }

        party.add(VEHICLE_INFORMATION, result);

        if (!result.has(VEHICLE_DETAILS)) {
            result.add(VEHICLE_DETAILS, new JsonObject());
        }

        if (!result.has(OWNER)) {
            result.add(OWNER, new JsonObject());
        }

        return result;
    }

    public JsonObject getVehicle(int partyIndex) {
        JsonObject party = getParty(partyIndex);
        if (party == null) {
            return null;
        }

        return (JsonObject) party.get(VEHICLE_INFORMATION);
    }

    public boolean saveVehicle(int partyIndex, JsonObject vehicle) {
        JsonObject party = getParty(partyIndex);
        if (party == null) {
            return false;
        }

        party.add(VEHICLE_INFORMATION, vehicle);

        return true;
    }

    /**
     * Expects the vehicle and both sub-objects to exist already, as createVehicle leaves them, and
     * passes them with the document to the updater's overwrite method.
     */
    public List<Integer> overwriteVehicleWithDocument(int partyIndex, VehicleDocument vehicleDocument) {
        JsonObject party = getParty(partyIndex);
        if (party == null) {
            return new ArrayList<>();
        }


        JsonObject vehicle = getVehicle(partyIndex);
        final JsonObject vehicleDetailsPath = (JsonObject) vehicle.get(VEHICLE_DETAILS);
        final JsonObject ownerPath = (JsonObject) vehicle.get(OWNER);

        return formDataUpdater.overwriteVehicleWithDocument(vehicleDetailsPath, ownerPath, vehicleDocument);
    }

    /**
     * Calls createVehicle first so the vehicle and both sub-objects exist, then hands them to the
     * updater's create method.
     */
    public List<Integer> createNewVehicleWithDocument(int partyIndex, VehicleDocument vehicleDocument) {
        createVehicle(partyIndex);

        JsonObject vehicle = getVehicle(partyIndex);

        final JsonObject vehicleDetailsPath = (JsonObject) vehicle.get(VEHICLE_DETAILS);
        final JsonObject ownerPath = (JsonObject) vehicle.get(OWNER);

        return formDataUpdater.createNewVehicleWithDocument(vehicleDetailsPath, ownerPath, vehicleDocument);
    }

    /**
     * JsonObject equality compares members structurally, so a change followed by its undo counts
     * as unmodified; returns false while either tree is null.
     */
    public boolean isModified() {
        return originalFormData != null && modifiedFormData != null && !originalFormData.equals(modifiedFormData);
    }

    /**
     * With a parent key, type holds the parent and a new subType object holds the option's own
     * key; otherwise type holds the key and any existing subType member is left as it is.
     */
    public static void setPartyType(JsonObject party, PartyTypeOption typeOption) {
        if (typeOption.getParentKey() != null) {
            party.addProperty(FormDataKeys.TYPE, typeOption.getParentKey());
            JsonObject subType = new JsonObject();
            subType.addProperty(FormDataKeys.KEY, typeOption.getKey());
            party.add(FormDataKeys.SUBTYPE, subType);

        } else {
            party.addProperty(FormDataKeys.TYPE, typeOption.getKey());
        }
    }

    /**
     * Drops owner and vehicleDetails from the party's vehicle and keeps its other members; does
     * nothing when the party or the vehicle is missing.
     */
    public void removeVehicleInfoForMobile(int partyIndex) {
        JsonObject party = getParty(partyIndex);
        if (party != null) {
            JsonObject vehicle = (JsonObject) party.get(VEHICLE_INFORMATION);
            if (vehicle != null) {
                vehicle.remove(OWNER);
                vehicle.remove(VEHICLE_DETAILS);
            }
        }
    }

    /**
     * Does the same for the driver under the state key, removing nameAndAddress and license.
     */
    public void removeDriverInfoForMobile(int partyIndex) {
        JsonObject party = getParty(partyIndex);
        if (party != null) {
            JsonObject driver = (JsonObject) party.get(KeysFactory.Companion.getDriverKey(currentState));
            if (driver != null) {
                driver.remove(NAME_AND_ADDRESS);
                driver.remove(LICENSE);
            }
        }
    }
}
