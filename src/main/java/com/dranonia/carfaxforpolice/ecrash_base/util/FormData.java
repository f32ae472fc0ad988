/*
 * Holds one crash report's form as two JSON trees: a snapshot of what the server last held and a
 * working copy that every edit helper changes, plus the report id and an edit-session id.
 * createFormData fetches the report, deep-copies it into the working copy and then opens an edit
 * session. saveFormData sends the working copy with the session id and, on success, makes it the
 * new snapshot, so isModified compares the two trees. The party helpers walk
 * formData.partiesInvolved in the working copy and fill driver, passenger, insurance and vehicle
 * objects, some from scanned licence or vehicle documents, with keys and formats picked by the
 * agency state.
 */
package com.dranonia.carfaxforpolice.ecrash_base.util;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dranonia.carfaxforpolice.ErrorHandlingCallback;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ColorDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DriverLicenseClassFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.EyeColorDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.GenderDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.StateDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.util.formDataKeys.KeysFactory;
import com.dranonia.carfaxforpolice.network.API;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.DriverLicense;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleDocument;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleRegistration;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Instances come from createFormData or from a Parcel. The edit helpers need a completed load,
 * because they use modifiedFormData without a null check.
 */
public class FormData implements Parcelable {

    /**
     * Reports only the outcome of a load, session start or save. The success call gets the raw
     * Response, while the parsed JSON stays inside this object.
     */
    public interface FormDataCallback {
        void success(Response response);
        void failure(RetrofitError error);
    }

    //region PARCEL
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them back: snapshot, working
     * copy, report id, session id. A null tree is written as an empty string and read back as
     * null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        String originalString = originalFormData != null ? originalFormData.toString() : "";
        String modifiedString = modifiedFormData != null ? modifiedFormData.toString() : "";

        parcel.writeString(originalString);
        parcel.writeString(modifiedString);
        parcel.writeString(reportId);
        parcel.writeString(sessionId);
    }

    public static final Parcelable.Creator<FormData> CREATOR = new Parcelable.Creator<FormData>() {

        @Override
        public FormData createFromParcel(Parcel parcel) {
            return new FormData(parcel);
        }

        @Override
        public FormData[] newArray(int i) {
            return new FormData[i];
        }
    };

    /**
     * Field initializers run before this body, so the agency state and the dropdown factories come
     * from the current Settings and are not carried in the parcel.
     */
    protected FormData(Parcel parcel) {
        String originalString = parcel.readString();
        if(!TextUtils.isEmpty(originalString)) {
            originalFormData = new Gson().fromJson(originalString, JsonObject.class);
        }
        String modifiedString = parcel.readString();
        if(!TextUtils.isEmpty(modifiedString)) {
            modifiedFormData = new Gson().fromJson(modifiedString, JsonObject.class);
        }
        reportId = parcel.readString();
        sessionId = parcel.readString();
    }
    //endregion

    private String stateName = Settings.getInstance().getAgencyState();
    /**
     * State.valueOf throws if the stored agency state name matches no constant, and throws
     * NullPointerException if it is null. Either case makes every construction of this class fail.
     */
    private State currentState = State.valueOf(stateName);
    /**
     * The five dropdown factories are used only as the lookup argument of the
     * Utils.populateFieldIfExists calls below, each built for the same agency state.
     */
    private DriverLicenseClassFactory driverLicenseClassFactory = new DriverLicenseClassFactory(currentState);
    private StateDropdownFactory stateDropdownFactory = new StateDropdownFactory(currentState);
    private GenderDropdownFactory genderDropdownFactory = new GenderDropdownFactory(currentState);
    private ColorDropdownFactory colorDropdownFactory = new ColorDropdownFactory(currentState);
    private EyeColorDropdownFactory eyeColorDropdownFactory = new EyeColorDropdownFactory(currentState);

    /**
     * originalFormData is the last server state and modifiedFormData the working copy. Both stay
     * null until a load returns a non-null body.
     */
    private JsonObject originalFormData;
    private JsonObject modifiedFormData;
    private String reportId;
    /**
     * Stays null until a startEditSession response carries a sessionId. saveFormData then sends an
     * empty string in its place.
     */
    private String sessionId;

    private FormData() {

    }

    /**
     * Returns before the network work ends, so the fields fill in later. The callback fires once,
     * after the load and then the session start, or on the first failure.
     */
    public static FormData createFormData(Activity activity, String reportId, FormDataCallback callback) {
        FormData formData = new FormData();
        formData.reportId = reportId;
        formData.loadFormData(activity, callback, true);
        return formData;
    }

    /**
     * On a non-null body, both trees are set and, if asked, control passes to startEditSession,
     * which calls the callback itself. On a null body the fields are left as they were and success
     * is still reported, with no session started.
     */
    public void loadFormData(Activity activity, final FormDataCallback callback, final boolean shouldStartSession) {
        API.getECrashService().getReportDetails(reportId, new ErrorHandlingCallback<JsonObject>(activity) {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                if(jsonObject != null) {
                    originalFormData = jsonObject;
                    // The working copy is a deep copy made by serializing and parsing again.
                    // Sharing one object would make both trees change together, and isModified
                    // would then always be false.
                    modifiedFormData = new Gson().fromJson(jsonObject.toString(), JsonObject.class);

                    if(shouldStartSession) {
                        startEditSession(activity, callback);
                        // Returning here keeps the callback from getting success twice: once now
                        // and once from the session response.
                        return;
                    }
                }
                if(callback != null) {
                    callback.success(response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if(callback != null) {
                    callback.failure(error);
                }
                // The caller is told first, and then the base ErrorHandlingCallback handling also
                // runs for the same error.
                super.failure(error);
            }
        });
    }

    /**
     * Posts an empty JSON body. If the reply has no sessionId, any earlier sessionId is kept, and
     * success is still passed on.
     */
    public void startEditSession(Activity activity, final FormDataCallback callback) {
        API.getECrashService().startEditSession(reportId, new JsonObject(), new ErrorHandlingCallback<JsonObject>(activity) {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                if(jsonObject != null && jsonObject.has("sessionId")) {
                    sessionId = jsonObject.get("sessionId").getAsString();
                }
                if(callback != null) {
                    callback.success(response);
                }
            }

            // Only the caller's callback hears of this failure; the base class failure handling is
            // not called here.
            @Override
            public void failure(RetrofitError error) {
                if(callback != null) {
                    callback.failure(error);
                }
            }
        });
    }

    /**
     * Does nothing when isModified is false, including before any load. In that case the callback
     * is never called, so callers must not wait on it.
     */
    public void saveFormData(Activity activity, final FormDataCallback callback) {
        if(!isModified()) {
            return;
        }

        // The body is a copy, so adding sessionId never touches modifiedFormData, and the
        // comparison in isModified stays limited to form content.
        final JsonObject putBody = new Gson().fromJson(modifiedFormData.toString(), JsonObject.class);
        if(sessionId != null) {
            putBody. addProperty("sessionId", sessionId);
        } else {
            putBody. addProperty("sessionId", "");
        }

        API.getECrashService().putReportDetails(putBody, reportId, new ErrorHandlingCallback<JsonObject>(activity) {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // The session id is removed before the body becomes the new snapshot. Edits made
                // to modifiedFormData while the request was in flight are not in putBody, so they
                // still count as modifications afterwards.
                putBody.remove("sessionId");
                originalFormData = new Gson().fromJson(putBody.toString(), JsonObject.class);
                if(callback != null) {
                    callback.success(response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A conflict (409) is passed to the caller; everything else goes to the default handling
                if(callback != null && error.getResponse() != null && error.getResponse().getStatus() == 409) {
                    callback.failure(error);
                } else {
                    super.failure(error);
                }
            }
        });
    }

    //region PARTY PARTY PARTY

    public JsonObject createNewParty() {
        // Creates the formData and partiesInvolved containers when they are missing. The new
        // party's id is one-based, size + 1: with two parties present it gets id 3 but sits at
        // index 2, the index getParty expects.
        if(!modifiedFormData.has("formData")) {
            modifiedFormData.add("formData", new JsonObject());
        }
        JsonObject formData = (JsonObject) modifiedFormData.get("formData");
        if(!formData.has("partiesInvolved")) {
            formData.add("partiesInvolved", new JsonArray());
        }
        JsonArray parties = (JsonArray) formData.get("partiesInvolved");

        JsonObject party = new JsonObject();
        party.addProperty("id", parties.size() + 1);
        parties.add(party);

        return party;
    }

    /**
     * Returns the live formData object, so changes to it land directly in the working copy.
     */
    public JsonObject getModifiedForm() {
        if(modifiedFormData.has("formData")) {
            return (JsonObject) modifiedFormData.get("formData");
        }
        modifiedFormData.add("formData", new JsonObject());
        return (JsonObject) modifiedFormData.get("formData");
    }

    /**
     * index is zero-based. The result is null when formData or partiesInvolved is missing or when
     * index >= size; only that upper bound is checked.
     */
    public JsonObject getParty(int index) {
        if(!modifiedFormData.has("formData")) {
            return null;
        }
        JsonObject formData = (JsonObject) modifiedFormData.get("formData");
        if(!formData.has("partiesInvolved")) {
            return null;
        }
        JsonArray parties = (JsonArray) formData.get("partiesInvolved");

        if(index >= parties.size()) {
            return null;
        }
        return (JsonObject) parties.get(index);
    }

    /**
     * Reuses an existing insurance object or attaches a new empty one. Adding the same object
     * again leaves the party unchanged. The returned object is live.
     */
    public JsonObject createInsurance(int party) {
        JsonObject partyJson = getParty(party);
        if(partyJson == null) return null;

        JsonObject insurance;
        if(partyJson.has("insurance")) {
            insurance = (JsonObject) partyJson.get("insurance");
        } else {
            insurance = new JsonObject();
        }
        partyJson.add("insurance", insurance);
        return insurance;
    }

    /**
     * Returns null both when the party is missing and when it has no insurance yet.
     */
    public JsonObject getInsurance(int party) {
        JsonObject partyJson = getParty(party);
        if(partyJson == null) return null;
        return (JsonObject) partyJson.get("insurance");
    }

    /**
     * Replaces the whole insurance object, and returns false only when the party index is out of
     * range.
     */
    public boolean saveInsurance(int party, JsonObject insurance) {
        JsonObject partyJson = getParty(party);
        if(partyJson == null) return false;
        partyJson.add("insurance", insurance);
        return true;
    }

    /**
     * The driver's key comes from KeysFactory for the agency state. Making sure that
     * nameAndAddress and license exist lets saveDriver(DriverLicense) cast them without null
     * checks.
     */
    public JsonObject createDriver(int party) {
        JsonObject partyJson = getParty(party);
        if(partyJson == null) return null;
        String driverKey = KeysFactory.Companion.getDriverKey(currentState);

        JsonObject driver;
        if(partyJson.has(driverKey)) {
            driver = (JsonObject) partyJson.get(driverKey);
        } else {
            driver = new JsonObject();
        }
        partyJson.add(driverKey, driver);

        if(!driver.has("nameAndAddress")) {
            driver.add("nameAndAddress", new JsonObject());
        }
        if(!driver.has("license")) {
            driver.add("license", new JsonObject());
        }
        return driver;
    }

    /**
     * Looks up the same state-specific key as createDriver, so a driver saved under one agency
     * state is not found under another.
     */
    public JsonObject getDriver(int party) {
        JsonObject partyJson = getParty(party);
        if(partyJson == null) return null;
        return (JsonObject) partyJson.get(KeysFactory.Companion.getDriverKey(currentState));
    }

    /**
     * Replaces the driver object as a whole, without the nameAndAddress and license setup that
     * createDriver adds.
     */
    public boolean saveDriver(int party, JsonObject driver) {
        JsonObject partyJson = getParty(party);
        if(partyJson == null) return false;
        partyJson.add(KeysFactory.Companion.getDriverKey(currentState), driver);
        return true;
    }

    /**
     * createDriver runs before the null license check. A null scan therefore still leaves an empty
     * driver structure on the party.
     */
    public void saveDriver(int party, DriverLicense driverLicense) {
        JsonObject partyJson = getParty(party);
        if (partyJson == null) return;
        JsonObject driverJson = createDriver(party);
        if(driverJson == null) return;
        if (driverLicense == null) return;

        JsonObject license = (JsonObject) driverJson.get("license");
        JsonObject address = (JsonObject) driverJson.get("nameAndAddress");

        address.addProperty("firstName", driverLicense.getFirstName());
        address.addProperty("middleName", driverLicense.getMiddleName());
        address.addProperty(KeysFactory.Companion.getStreetAddressKey(currentState), driverLicense.getStreet());
        license.addProperty(KeysFactory.Companion.getDriverLicenseNumberKey(currentState), driverLicense.getIdNumber());
        // Height is treated as total inches, and the int cast applies to getHeight() before the
        // division. For 70: Colorado gets heightFeet "5", heightInches "10" and the plain weight;
        // other states get "5 ft 10 in" and, for a weight of 180, "180 lb".
        switch (currentState) {
            case CO:
                license.addProperty("heightFeet", String.format(Locale.US, "%d", (int) driverLicense.getHeight() / 12));
                license.addProperty("heightInches", String.format(Locale.US, "%d", (int) driverLicense.getHeight() % 12));
                license.addProperty("weight", driverLicense.getWeight());
                break;
            default:
                license.addProperty("height", String.format(Locale.US, "%d ft %d in", (int) driverLicense.getHeight() / 12, (int) driverLicense.getHeight() % 12));
                license.addProperty("weight", driverLicense.getWeight() + " lb");
                break;
        }
        address.addProperty("lastName", driverLicense.getLastName());
        Utils.populateFieldIfExists(address, "state", driverLicense.getState(), stateDropdownFactory);
        address.addProperty("city", driverLicense.getCity());
        address.addProperty("zip", driverLicense.getZipCode());

        Utils.populateFieldIfExists(license, "state", driverLicense.getState(), stateDropdownFactory);
        Utils.populateFieldIfExists(license, "class", driverLicense.getVehicleClass(), driverLicenseClassFactory);
        license.addProperty("hair", driverLicense.getHairColor());
        Utils.populateFieldIfExists(license, "eyes", driverLicense.getEyeColor(), eyeColorDropdownFactory);
        Utils.populateFieldIfExists(license, "gender", driverLicense.getSex(), genderDropdownFactory);

        // Formats the birth date in UTC, so the written day does not depend on the device's zone.
        // getDateOfBirth() must not be null here.
        SimpleDateFormat sdf = new SimpleDateFormat(AppConstants.DOB_OUTPUT_FORMAT, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        license.addProperty("dateOfBirth", sdf.format(driverLicense.getDateOfBirth().getTime()));
    }

    /**
     * Returns the party object, not a passenger. It only ensures the passengers array that
     * savePassenger needs.
     */
    public JsonObject createPassenger(int party) {
        JsonObject partyJson = getParty(party);
        if(partyJson == null) return null;
        if(!partyJson.has("passengers")) {
            partyJson.add("passengers", new JsonArray());
        }
        return partyJson;
    }

    /**
     * Returns the live passengers array, or null when the party or the array is missing.
     */
    public JsonArray getPassenger(int party) {
        JsonObject partyJson = getParty(party);
        if(partyJson == null) return null;
        return (JsonArray) partyJson.get("passengers");
    }

    public boolean savePassenger(int party, JsonArray passengers) {
        JsonObject partyJson = getParty(party);
        if(partyJson == null) return false;
        partyJson.add("passengers", passengers);
        return true;
    }

    /**
     * Expects the party to exist with a passengers array that holds pos. No null or range check is
     * made here.
     */
    public JsonObject getPassengerByPosition(int party, int pos) {
        JsonArray passengers = getPassenger(party);
        return (JsonObject) passengers.get(pos);
    }

    /**
     * Returns -1 unless createPassenger has run for this party. The object is new, so both
     * sub-objects are always added. The id and the return value are both one-based: with two
     * passengers present, the new one gets id 3 at index 2, and 3 is returned.
     */
    public int savePassenger(int party, DriverLicense driverLicense, String type) {
        JsonArray passengers = getPassenger(party);
        if(passengers == null) return -1;
        if (driverLicense == null) return -1;

        JsonObject passenger = new JsonObject();
        if(!passenger.has("nameAndAddress")) {
            passenger.add("nameAndAddress", new JsonObject());
        }
        if(!passenger.has("license")) {
            passenger.add("license", new JsonObject());
        }

        passenger.addProperty("id", passengers.size() + 1);
        passenger.addProperty("type", type);

        addPassengerInfo(driverLicense, passenger);
        passengers.add(passenger);
        return passengers.size();
    }

    /**
     * position is zero-based and is not range-checked. Fields that addPassengerInfo does not write
     * are kept. The method returns the array size, not the position.
     */
    public int updatePassenger(int party, DriverLicense driverLicense, String type, int position) {
        JsonArray passengers = getPassenger(party);
        if(passengers == null) return -1;
        if (driverLicense == null) return -1;

        JsonObject passenger = (JsonObject) passengers.get(position);
        if(!passenger.has("nameAndAddress")) {
            passenger.add("nameAndAddress", new JsonObject());
        }
        if(!passenger.has("license")) {
            passenger.add("license", new JsonObject());
        }

        // The id stays 1-based, as savePassenger gives it: position + 1.
        passenger.addProperty("id", position + 1);
        passenger.addProperty("type", type);

        addPassengerInfo(driverLicense, passenger);
        passengers.set(position, passenger);
        return passengers.size();
    }

    /**
     * For Pennsylvania, getPassengerLicenseInfoPath places gender and birth date in nameAndAddress
     * instead of license. The birth date is formatted in UTC, as in saveDriver.
     */
    protected void addPassengerInfo(DriverLicense driverLicense, JsonObject passenger) {
        JsonObject license = getPassengerLicenseInfoPath(passenger);
        JsonObject address = (JsonObject) passenger.get("nameAndAddress");

        // A first name containing a comma holds "first,middle"
        String driverLicenseFN = driverLicense.getFirstName();
        if(driverLicenseFN != null && driverLicenseFN.contains(",")) {
            // For "ANN,MARIE" this writes first "ANN" and middle "MARIE". With a limit of -1,
            // "ANN," gives an empty middle name, and any part after a second comma is dropped.
            address.addProperty("firstName", driverLicenseFN.split(",", -1)[0]);
            address.addProperty("middleName", driverLicenseFN.split(",", -1)[1]);
        } else {
            address.addProperty("firstName", driverLicense.getFirstName());
            address.addProperty("middleName", driverLicense.getMiddleName());
        }
        address.addProperty(KeysFactory.Companion.getStreetAddressKey(currentState), driverLicense.getStreet());
        address.addProperty("lastName", driverLicense.getLastName());

        Utils.populateFieldIfExists(address, "state", driverLicense.getState(), stateDropdownFactory);
        address.addProperty("city", driverLicense.getCity());
        address.addProperty("zip", driverLicense.getZipCode());

        Utils.populateFieldIfExists(license, "gender", driverLicense.getSex(), genderDropdownFactory);
        SimpleDateFormat sdf = new SimpleDateFormat(AppConstants.DOB_OUTPUT_FORMAT, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        license.addProperty("dateOfBirth", sdf.format(driverLicense.getDateOfBirth().getTime()));
    }

    /**
     * Selects where the passenger's licence fields go, by agency state: nameAndAddress for PA,
     * license otherwise.
     */
    private JsonObject getPassengerLicenseInfoPath(JsonObject passenger) {
        if (currentState == State.PA) {
            return (JsonObject) passenger.get("nameAndAddress");
        } else {
            return (JsonObject) passenger.get("license");
        }
    }

    /**
     * Like createDriver, keeps any existing vehicle and ensures that vehicleDetails and owner
     * exist, so that the document fillers can cast them directly.
     */
    public JsonObject createVehicle(int party) {
        JsonObject partyJson = getParty(party);
        if(partyJson == null) return null;
        JsonObject vehicle;
        if(partyJson.has("vehicleInformation")) {
            vehicle = (JsonObject) partyJson.get("vehicleInformation");
        } else {
            vehicle = new JsonObject();
        }
        partyJson.add("vehicleInformation", vehicle);

        if(!vehicle.has("vehicleDetails")) {
            vehicle.add("vehicleDetails", new JsonObject());
        }
        if(!vehicle.has("owner")) {
            vehicle.add("owner", new JsonObject());
        }
        return vehicle;
    }

    public JsonObject getVehicle(int party) {
        JsonObject partyJson = getParty(party);
        if(partyJson == null) return null;
        return (JsonObject) partyJson.get("vehicleInformation");
    }

    public boolean saveVehicle(int party, JsonObject vehicle) {
        JsonObject partyJson = getParty(party);
        if(partyJson == null) return false;
        partyJson.add("vehicleInformation", vehicle);
        return true;
    }

    /**
     * Treats null and "" alike: orDefault("", "TX") and orDefault(null, "TX") both give "TX",
     * while orDefault("CA", "TX") gives "CA".
     */
    private String orDefault(String value, String defaultValue) {
        if(value == null || value.equals("")) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * getVehicle's result is not null-checked, so the vehicle with its two sub-objects must
     * already exist. The owner state prefers the document state over the plate state, and the
     * vehicle state prefers the plate state over the document state.
     */
    public void overwriteVehicleWithDocument(int party, VehicleDocument vehicleInfo) {
        JsonObject partyJson = getParty(party);
        if(partyJson == null) return;

        JsonObject vehicle = getVehicle(party);
        JsonObject vehicleDetails = (JsonObject) vehicle.get("vehicleDetails");
        JsonObject owner = (JsonObject) vehicle.get("owner");

        Utils.populateFieldIfExists(owner, "state", orDefault(vehicleInfo.getState(), vehicleInfo.getPlateState()), stateDropdownFactory);
        owner.remove("country");

        Utils.setValueIfAvailable(vehicleDetails, "make", vehicleInfo.getMake());
        Utils.setValueIfAvailable(vehicleDetails, "licencePlateNo", vehicleInfo.getPlateNumber());
        Utils.populateFieldIfExists(vehicleDetails, "state", orDefault(vehicleInfo.getPlateState(), vehicleInfo.getState()), stateDropdownFactory);
        Utils.setValueIfAvailable(vehicleDetails, "model", vehicleInfo.getModel());
        Utils.setValueIfAvailable(vehicleDetails, "year", vehicleInfo.getYear());
        Utils.setValueIfAvailable(vehicleDetails, "vin", vehicleInfo.getVin());
        // The colour lookup is skipped for a null or empty colour, so an existing colour is kept.
        if(vehicleInfo.getColor() != null && !vehicleInfo.getColor().equals("")) {
            Utils.populateFieldIfExists(vehicleDetails, "color", vehicleInfo.getColor(), colorDropdownFactory);
        }
    }

    /**
     * Unlike the overwrite path, this uses addProperty, so a null document value replaces an
     * existing one. If the party is missing, createVehicle returns null and getVehicle's null
     * result is then dereferenced.
     */
    public void createNewVehicleWithDocument(int party, VehicleDocument vehicleInfo) {
        createVehicle(party);

        JsonObject vehicle = getVehicle(party);
        JsonObject vehicleDetails = (JsonObject) vehicle.get("vehicleDetails");

        vehicleDetails.addProperty("make", vehicleInfo.getMake());
        vehicleDetails.addProperty("model", vehicleInfo.getModel());
        vehicleDetails.addProperty("year", vehicleInfo.getYear());
        Utils.populateFieldIfExists(vehicleDetails, "color", vehicleInfo.getColor(), colorDropdownFactory);
        vehicleDetails.addProperty("vin", vehicleInfo.getVin());

        Utils.populateFieldIfExists(vehicleDetails, "state", orDefault(vehicleInfo.getPlateState(), vehicleInfo.getState()), stateDropdownFactory);
        vehicleDetails.addProperty("licencePlateNo", vehicleInfo.getPlateNumber());

        JsonObject owner = (JsonObject) vehicle.get("owner");
        Utils.populateFieldIfExists(owner, "state", orDefault(vehicleInfo.getState(), vehicleInfo.getPlateState()), stateDropdownFactory);

        // Only a registration carries an expiry date and owner details. Colorado keeps the day in
        // the expiry, and other states keep only the month and year. This formatter uses the
        // default time zone, not UTC.
        if(vehicleInfo instanceof VehicleRegistration) {
            VehicleRegistration registration = (VehicleRegistration) vehicleInfo;

            SimpleDateFormat fmt;
            if(currentState.equals(State.CO)) {
                fmt = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            } else {
                fmt = new SimpleDateFormat("MM/yyyy", Locale.US);
            }

            if(registration.getExpiryDate() != null) {
                vehicleDetails.addProperty(KeysFactory.Companion.getPlateExpirationKey(currentState), fmt.format(registration.getExpiryDate().getTime()));
            }

            owner.addProperty("firstName", registration.getFirstName());
            owner.addProperty("middleName", registration.getMiddleName());
            owner.addProperty("lastName", registration.getLastName());
            owner.addProperty(KeysFactory.Companion.getStreetAddressKey(currentState), registration.getStreet());
            owner.addProperty("city", registration.getCity());
            owner.addProperty("zip", registration.getZipCode());
        }
    }
    //endregion

    public boolean isModified() {
        // Reports false until a load has set both trees. Otherwise JsonObject.equals compares the
        // full trees, so a change in any nested field counts.
        if(originalFormData == null || modifiedFormData == null) {
            return false;
        }
        return !originalFormData.equals(modifiedFormData);
    }

    /**
     * With a parent key, type becomes the parent and subType holds the option's key; otherwise
     * type is the key itself, and any subType already present is left in place.
     */
    public static void setPartyType(JsonObject jobj, PartyTypeOption option) {
        if(option.getParentKey() != null) {
            jobj.addProperty("type", option.getParentKey());
            JsonObject subTypeJobj = new JsonObject();
            subTypeJobj.addProperty("key", option.getKey());
            jobj.add("subType", subTypeJobj);
        } else {
            jobj.addProperty("type", option.getKey());
        }
    }

    //region removing information about Driver and Vehicle
    public void removeVehicleInfoForMobile(int partyNumber) {
        // Keeps the vehicleInformation object but drops its owner and vehicleDetails. A later
        // createVehicle re-adds them empty.
        JsonObject party = getParty(partyNumber);
        if (party == null) {
            return;
        }
        JsonObject vehicleInfo = (JsonObject) party.get("vehicleInformation");
        if (vehicleInfo == null) {
            return;
        }
        vehicleInfo.remove("owner");
        vehicleInfo.remove("vehicleDetails");

    }

    public void removeDriverInfoForMobile(int partyNumber) {
        // Keeps the driver object under the state-specific key but drops its two sub-objects. A
        // later createDriver re-adds them empty.
        JsonObject party = getParty(partyNumber);
        if (party == null) {
            return;
        }
        JsonObject driverInfo = (JsonObject) party.get(KeysFactory.Companion.getDriverKey(currentState));
        if (driverInfo == null) {
            return;
        }
        driverInfo.remove("nameAndAddress");
        driverInfo.remove("license");
    }
    //endregion
}
