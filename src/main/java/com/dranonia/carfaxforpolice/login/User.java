/*
 * Data model for a signed-in user. It holds role, token and account-migration state, identity and
 * agency details, top-level permission flags, and a nested Permissions object. Only some fields
 * have accessors; the rest can only be set by whatever fills the object directly.
 */
package com.dranonia.carfaxforpolice.login;

@SuppressWarnings("unused")
public class User {

    /**
     * The top-level dex and eCrash flags are separate from the matching flags inside permissions,
     * and hasDexPermission reads only this one.
     */
    private boolean dexPermission;
    private boolean ecrashPermission;
    private String state;
    private SendToState sendToState;


    private String role;
    private String authToken;
    private boolean oktaMigrationNeeded;
    private boolean expiredPassword;
    private int userId;
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    private String ncic;
    private String agencyName;
    private String agencyOri;
    private String ecrashRole;
    private String allowEmails;
    private String vinAlertUrl;

    private String vinAlertNewUrl;

    private boolean isDemoAgency;

    private Permissions permissions;

    public User() {
        super();
    }

    /**
     * Sets only the three given fields. Every other field keeps its default: false for booleans, 0
     * for userId and null for objects.
     */
    public User(String role, String authToken, boolean oktaMigrationNeeded) {
        super();
        this.role = role;
        this.authToken = authToken;
        this.oktaMigrationNeeded = oktaMigrationNeeded;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public boolean isOktaMigrationNeeded() {
        return oktaMigrationNeeded;
    }

    public void setOktaMigrationNeeded(boolean oktaMigrationNeeded) {
        this.oktaMigrationNeeded = oktaMigrationNeeded;
    }

    public boolean isEcrashPermission() {
        return ecrashPermission;
    }

    public void setEcrashPermission(boolean ecrashPermission) {
        this.ecrashPermission = ecrashPermission;
    }

    /**
     * Returns the nested Permissions object, which is null unless it was set or filled in.
     */
    public Permissions getPermission() {
        return permissions;
    }

    public void setPermission(Permissions permissions) {
        this.permissions = permissions;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public SendToState getSendToState() {
        return sendToState;
    }

    public boolean hasDexPermission() {
        return dexPermission;
    }

    public void setDexPermission(boolean dexPermission) {
        this.dexPermission = dexPermission;
    }

    /**
     * Non-static inner class, so an instance belongs to an enclosing User. validFrom is a boxed
     * Long, so an absent value reads as null rather than 0.
     */
    class SendToState {

        private Long validFrom;

        public Long getValidFrom() {
            return validFrom;
        }

    }
}
