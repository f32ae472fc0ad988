/*
 * Process-wide store for login state, user profile JSON, permission flags and app settings, all
 * kept in one private SharedPreferences file; only the auth token is encrypted, through a key
 * store wrapper under KEY_ALIAS. The singleton is created empty, so setSharedPreferences must run
 * before any getter or setter, and initializeKeyStoreWithKeys must run after it, which is the
 * order PcaApplication.onCreate uses. Every write goes through a small editor helper that applies
 * asynchronously, yet a value read back in-process is already current. logoutUser removes the
 * session keys but leaves terms acceptance, user id, country code and the Auth0 settings.
 */
package com.dranonia.carfaxforpolice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dranonia.carfaxforpolice.ecrash_base.util.LogUtil;
import com.dranonia.carfaxforpolice.login.loginUser.Permissions;
import com.dranonia.carfaxforpolice.network.API;
import com.dranonia.carfaxforpolice.utils.AndroidKeyStoreWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Settings {
    private static final String NAME = "dranoniaPCA";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_DEX_PERMISSION = "dexPermission";
    private static final String APP_VERSION = "App-Version";
    private static final String KEY_AGENCY_STATE  = "agency_state";
    private static final String KEY_APP_USER = "appUser";
    private static final String TERMS_OF_USE = "termsOfUse";
    private static final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_STS_PERMISSION = "sendToStatePermission";
    private static final String KEY_STS_VALID_FROM = "sendToStateValidFrom";
    private static final String KEY_ECRASH_PERMISSION = "ecrash_permission";
    private static final String KEY_AUTH0_CLIENT_ID = "auth0_client_id";
    private static final String KEY_AUTH0_DOMAIN = "auth0_domain";
    // Key used by AndroidKeyStoreWrapper;
    static final String KEY_ALIAS = "PCAAndroidSharedPrefsKey";

    private String TAG = getClass().getSimpleName();

    private SharedPreferences sharedPreferences;
    private AndroidKeyStoreWrapper keyStore;

    /**
     * volatile lets the unlocked first read in getInstance see a fully built instance published by
     * another thread.
     */
    private static volatile Settings instance;
    private static final Object mutex = new Object();

    /**
     * Leaves both stores null; nothing works until setSharedPreferences runs.
     */
    public Settings() {}

    /**
     * Package-private way to supply both stores directly, bypassing the Context lookup.
     */
    Settings(SharedPreferences sharedPreferences, AndroidKeyStoreWrapper keyStore) {
        this.sharedPreferences = sharedPreferences;
        this.keyStore = keyStore;
    }

    public static Settings getInstance() {
        // Double-checked locking: the local copy reads the volatile field once on the fast path,
        // and the second check under the lock stops two threads that both saw null from each
        // creating an instance.
        Settings result = instance;
        if (result == null) {
            synchronized (mutex) {
                result = instance;
                if (result == null)
                    instance = result = new Settings();
            }
        }
        return result;
    }

    /**
     * Opens the private preferences file and a fresh key store wrapper, then records the installed
     * version code; calling it again replaces both and rewrites the version.
     */
    public void setSharedPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        keyStore = new AndroidKeyStoreWrapper(context);

        setAppCodeVersion(context);
    }

    private void setAppCodeVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is stored as text (a code of 88 becomes the string "88"), overwriting
            // whatever setAppVersion stored earlier.
            String appVersion = String.valueOf(pInfo.versionCode);
            setValueForName(APP_VERSION, appVersion);

            LogUtil.LOGD(TAG, APP_VERSION +" setup into : "+appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            //Should never happen
            LogUtil.LOGE(TAG, "Can't setup "+ APP_VERSION);
        }
    }

    /**
     * Makes sure a usable key exists under KEY_ALIAS. If there is no key yet, it creates one and,
     * only if creation succeeds, re-encrypts any stored token. If the key's certificate fails the
     * wrapper's check, it first decrypts the token with the old key, then replaces the key and
     * stores the token again; doing these steps in the other order would leave a token that no key
     * can read.
     */
    void initializeKeyStoreWithKeys() {
        if (keyStore.getKeyStoreItem(KEY_ALIAS) == null) {
            if(keyStore.createKeys(KEY_ALIAS)) {
                String token = getValueForKey(KEY_AUTH_TOKEN);
                if (token != null) {
                    // Stored before the key existed, so in plain text: it is stored again encrypted.
                    setAuthToken(token);
                }
            }
        } else if (!keyStore.isValidCertificate(KEY_ALIAS)) {
            String authToken = getAuthToken();
            keyStore.createKeys(KEY_ALIAS);
            setAuthToken(authToken);
        }
    }

    /**
     * Returns null, not an empty string, when the key is absent; callers treat null as "not set".
     */
    private String getValueForKey(String key) {
        return sharedPreferences.getString(key, null);
    }

    /**
     * Missing flags read as false, so a deleted permission counts as no permission.
     */
    private boolean getBooleanValueForKey(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    private void setBooleanForName(String name, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    /**
     * apply() updates memory at once and writes to disk in the background, so no I/O failure is
     * reported here.
     */
    private void setValueForName(String name, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(name, value);
        editor.apply();
    }

    private void setIntForName(String name, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(name, value);
        editor.apply();
    }

    private void setLongForName(String name, Long value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(name, value);
        editor.apply();
    }

    private void deleteValueForKey(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public String getAuthToken() {
        String token = getValueForKey(KEY_AUTH_TOKEN);
        // Decrypts the stored value with the KEY_ALIAS key; a missing entry returns null without
        // touching the key store.
        return token == null ? null : keyStore.decrypt(KEY_ALIAS, token);
    }

    public boolean getKeyEcrashPermission() {
        return getBooleanValueForKey(KEY_ECRASH_PERMISSION);
    }

    public String getAppVersion() {
        return getValueForKey(APP_VERSION);
    }

    public void setAppVersion(String value) {
        setValueForName(APP_VERSION, value);
    }

    public String getAgencyState(){
        return getValueForKey(KEY_AGENCY_STATE);
    }

    public void setAuthToken(String value) {
        // Encrypts with the KEY_ALIAS key before storing; getAuthToken reverses this.
        setValueForName(KEY_AUTH_TOKEN, keyStore.encrypt(KEY_ALIAS, value));
    }

    public void setEcrashUserPermission(boolean value) {
        setBooleanForName(KEY_ECRASH_PERMISSION, value);
    }

    public void setCountryCode(String value) {
        setValueForName(KEY_COUNTRY_CODE, value);
    }

    public String getCountryCode(){
        return getValueForKey(KEY_COUNTRY_CODE);
    }

    public void setAgencyState(String value) {
        setValueForName(KEY_AGENCY_STATE, value);
    }

    public void deleteAuthToken() {
        deleteValueForKey(KEY_AUTH_TOKEN);
    }

    public void deleteEcrashPermission() {
        deleteValueForKey(KEY_ECRASH_PERMISSION);
    }

    public void deleteAgencyState() {
        deleteValueForKey(KEY_AGENCY_STATE);
    }

    public void setAcceptedTerms(){
        setBooleanForName(TERMS_OF_USE, true);
    }

    public boolean getAcceptedTerms(){
        return sharedPreferences.getBoolean(TERMS_OF_USE, false);
    }

    public int getUserId(){
        // Defaults to 0 when no id was stored, for example after clearSharedData.
        return sharedPreferences.getInt(KEY_USER_ID, 0);
    }

    public void deleteAcceptedTerms(){
        deleteValueForKey(TERMS_OF_USE);
    }

    public void setStsPermission(boolean value) {
        setBooleanForName(KEY_STS_PERMISSION, value);
    }

    public boolean getStsPermission() {
        return sharedPreferences.getBoolean(KEY_STS_PERMISSION, false);
    }

    public void deleteStsPermission() {
        deleteValueForKey(KEY_STS_PERMISSION);
    }

    public void setStsValidFrom(Long validFrom){
        // A null argument is ignored and any earlier value stays in place; getStsValidFrom returns
        // 0 when no value was ever stored.
        if(null != validFrom) {
            setLongForName(KEY_STS_VALID_FROM, validFrom);
        }
    }

    public void setUserId(int userId){
        setIntForName(KEY_USER_ID, userId);
    }

    public Long getStsValidFrom(){
        // The primitive read is boxed, so the result is never null; 0 stands for absent.
        return sharedPreferences.getLong(KEY_STS_VALID_FROM, 0L);
    }

    public void deleteStsValidFrom() {
        deleteValueForKey(KEY_STS_VALID_FROM);
    }

    public void setDexPermission(boolean value) {
        setBooleanForName(KEY_DEX_PERMISSION, value);
    }

    public boolean getDexPermission() {
        return sharedPreferences.getBoolean(KEY_DEX_PERMISSION, false);
    }

    public void deleteDexPermission() {
        deleteValueForKey(KEY_DEX_PERMISSION);
    }

    public void setAppUser(String appUser) {
        setValueForName(KEY_APP_USER, appUser);
    }

    /**
     * Stores the whole user object as JSON text. Only when it has a permissions member does it map
     * that member through Gson onto Permissions and copy the dex, send-to-state and eCrash flags
     * into their own keys. Without that member, the three flags keep their previous values.
     */
    public void updateAppUserWithPermissions(JsonObject userJson) {
        setAppUser(userJson.toString());
        if (userJson.has("permissions")) {
            Gson gson = new Gson();
            JsonElement permissionsJson = userJson.get("permissions");
            Permissions permissionModel = gson.fromJson(permissionsJson, Permissions.class);
            setDexPermission(permissionModel.getDex());
            setStsPermission(permissionModel.getSendToState());
            setEcrashUserPermission(permissionModel.getEcrash());
        }
    }

    public String getAppUser() {
        return getValueForKey(KEY_APP_USER);
    }

    public void deleteAppUser() {
        deleteValueForKey(KEY_APP_USER);
    }

    /**
     * Wipes every key in the file, including terms acceptance and the Auth0 settings, through the
     * given Context rather than the stored preferences; the key store entry is left as it is.
     */
    void clearSharedData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
    }

    public String getAuth0Domain() {
        return getValueForKey(KEY_AUTH0_DOMAIN);
    }

    /**
     * Write-once: it stores the domain and returns true only when no domain is stored yet and the
     * argument is non-null. For example, with a domain already saved, passing a new one returns
     * false and the old value stays until deleteAuth0Issuer removes it.
     */
    public boolean setAuth0Domain(String domain) {
        if (getAuth0Domain() == null && domain != null) {
            setValueForName(KEY_AUTH0_DOMAIN, domain);
            return true;
        } else {
            return false;
        }
    }

    public String getAuth0ClientId() {
        return getValueForKey(KEY_AUTH0_CLIENT_ID);
    }

    /**
     * Follows the same write-once rule as setAuth0Domain; deleteAuth0ClientId removes the stored
     * value.
     */
    public boolean setAuth0ClientId(String clientId) {
        if (getAuth0ClientId() == null && clientId != null) {
            setValueForName(KEY_AUTH0_CLIENT_ID, clientId);
            return true;
        } else {
            return false;
        }
    }

    public void deleteAuth0Issuer() {
        deleteValueForKey(KEY_AUTH0_DOMAIN);
    }

    public void deleteAuth0ClientId() {
        deleteValueForKey(KEY_AUTH0_CLIENT_ID);
    }

    public boolean hasAuth0ClientConfiguration() {
        String clientSettingsDomain = getAuth0Domain();
        String clientSettingsClientId = getAuth0ClientId();

        // Both values must be present and non-empty, so an empty string stored through a setter
        // still counts as missing here.
        boolean valid = clientSettingsDomain != null && !clientSettingsDomain.isEmpty();
        valid = valid && clientSettingsClientId != null && !clientSettingsClientId.isEmpty();

        return valid;
    }

    public void logoutUser() {
        Settings.getInstance().deleteAuthToken();
        Settings.getInstance().deleteEcrashPermission();
        Settings.getInstance().deleteAgencyState();
        Settings.getInstance().deleteStsPermission();
        Settings.getInstance().deleteStsValidFrom();
        Settings.getInstance().deleteDexPermission();
        Settings.getInstance().deleteAppUser();
        API.setToken(null);
    }
}
