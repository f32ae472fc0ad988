/*
 * Turns a login response into stored app state and a navigation target. parseLoginUser reads the
 * JSON into a LoginUser with Gson and rejects a userId of 0, while getAppUserWithoutToken keeps a
 * copy of the same JSON without its authToken key. updateSettings writes into the shared Settings
 * singleton, and getNextIntent picks the next screen. Both branch on Settings.acceptedTerms: once
 * terms are accepted the session goes into Settings and API and the dashboard opens, otherwise the
 * same values ride as extras to TermsActivity.
 */
package com.dranonia.carfaxforpolice.login

import android.app.Activity
import android.content.Intent

import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.ecrash.ui.dashboard.DashBoardActivity
import com.dranonia.carfaxforpolice.login.loginUser.LoginUser
import com.dranonia.carfaxforpolice.network.API
import com.dranonia.carfaxforpolice.utils.JsonDateTimestampDeserializer
import com.google.gson.GsonBuilder

import java.util.Date

import org.json.JSONObject

/**
 * Handles login-related concerns: parsing user data, building next-screen intents,
 * and updating Settings.
 */
object LoginService {

    fun updateSettings(user: LoginUser, appUserWithoutToken: String?, authToken: String?) {
        val settings = Settings.getInstance()

        // Update country code
        user.countryCode?.let { settings.countryCode = it }

        // Before terms are accepted only the country code is saved, so no token reaches API or
        // Settings.
        if (settings.acceptedTerms) {
            // If terms accepted, store the session and user permissions
            API.token = authToken
            settings.authToken = authToken
            settings.agencyState = user.state
            settings.userId = user.userId
            settings.appUser = appUserWithoutToken
            user.permissions?.let {
                settings.setEcrashUserPermission(it.ecrash)
                settings.stsPermission = it.sendToState
                settings.dexPermission = it.dex
            }

            // Update STS validFrom from the user's agency
            user.agency?.sendToState?.validFrom?.let { settings.stsValidFrom = it }
        }
    }

    fun getNextIntent(activity: Activity?, user: LoginUser, authToken: String?, appUserWithoutToken: String?): Intent {
        if (Settings.getInstance().acceptedTerms) {
            return Intent(activity, DashBoardActivity::class.java)
        }

        // The extra keys carry the same values that updateSettings stores, and permission extras
        // are added only when permissions is non-null.
        val intent = Intent(activity, TermsActivity::class.java)
        intent.putExtra("token", authToken)
        intent.putExtra("state", user.state)
        intent.putExtra("appUser", appUserWithoutToken)
        user.permissions?.let {
            intent.putExtra("eCrashPermission", it.ecrash)
            intent.putExtra("stsPermission", it.sendToState)
            intent.putExtra("dexPermission", it.dex)
        }

        // Extract STS validFrom from the user's agency
        user.agency?.sendToState?.validFrom?.let { intent.putExtra("stsValidFrom", it) }
        return intent
    }

    @Throws(Exception::class)
    fun parseLoginUser(json: String?): LoginUser {
        val gson = GsonBuilder()
            .registerTypeAdapter(Date::class.java, JsonDateTimestampDeserializer())
            .create()
        val user = gson.fromJson(json, LoginUser::class.java)
        // A userId that is absent or zero in the JSON leaves the field at 0, so this is treated as
        // a failed login.
        if (user.userId == 0) {
            throw Exception("Invalid user data")
        }
        return user
    }

    fun getAppUserWithoutToken(json: String): String {
        // Malformed JSON returns an empty string instead of throwing, so callers always receive a
        // String.
        return try {
            val jsonObject = JSONObject(json)
            jsonObject.remove("authToken")
            jsonObject.toString()
        } catch (e: Exception) {
            ""
        }
    }
}
