/*
 * Answers the page's geolocation requests natively. The injected script replaces
 * getCurrentPosition so it stores the page's success and error callbacks and posts a
 * redirectLocation message. getLocation then prefers the network provider over GPS, listens for
 * updates and schedules a 25-second timeout. Whichever comes first, an update or the timeout,
 * answers the page through those stored callbacks and then stops updates and cancels the timeout.
 */
package com.dranonia.carfaxforpolice.web_views.dex

import android.app.AlertDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.web_views.dex.model.DeXWebMessageType

class GeolocationHandler(private val mContext: Context, private val mWebView: WebView) :
    Service(), LocationListener {
    private var locationManager: LocationManager? = null
    private val handler = Handler(Looper.getMainLooper())
    private var runnable: Runnable? = null

    /**
     * Every failure reaches the page as code 1, permission denied, whatever the native cause.
     */
    val scriptToOverrideNavigator = "navigator.geolocation.getCurrentPosition=" +
        "(success,error,options)=>{" +
            "navigator.geolocation.onSuccessCallback=((lat,lng)=>{" +
                "success({coords:{latitude:parseFloat(lat),longitude:parseFloat(lng)}})" +
            "}),navigator.geolocation.onErrorCallback=(()=>{" +
                "error({code:1,PERMISSION_DENIED:1})" +
            "})," +
            "window.webkit&&window.webkit.messageHandlers.jsMessageHandler.postMessage(JSON.stringify({type:\"" +
                DeXWebMessageType.redirectLocation.toString() +
            "\"}))" +
        "};"

    fun getLocation() {
        try {
            locationManager = mContext.getSystemService(LOCATION_SERVICE) as LocationManager
            if (locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
                locationManager?.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_BW_UPDATES.toFloat(), this
                )
                // Stored in runnable so that stopUsingGPS can cancel it once a real update arrives
                // first.
                handler.postDelayed(Runnable {
                    val location = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    // If no update came within the timeout, the provider's last known fix is used;
                    // without one the page gets an error.
                    if (location != null) returnLocation(location.latitude, location.longitude) else returnError()
                    stopUsingGPS()
                }.also { runnable = it }, LOCATION_TIMEOUT)
            } else if (locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
                locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_BW_UPDATES.toFloat(), this
                )
                handler.postDelayed(Runnable {
                    val location = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    if (location != null) returnLocation(location.latitude, location.longitude) else returnError()
                    stopUsingGPS()
                }.also { runnable = it }, LOCATION_TIMEOUT)
            } else {
                // The error is sent at once, so the page does not wait while the user visits
                // settings.
                showSettingsAlert()
                returnError()
            }
        } catch (e: Exception) {
            // Covers failures such as a SecurityException from requestLocationUpdates when
            // location permission is missing.
            returnError()
        }
    }

    fun returnError() {
        mWebView.post { mWebView.loadUrl("javascript: navigator.geolocation.onErrorCallback();") }
    }

    private fun returnLocation(lat: Double, lng: Double) {
        // With %s a Double prints as its plain string, so 45.5 and -73.6 become
        // onSuccessCallback(45.5, -73.6), which the page reads with parseFloat.
        mWebView.post { mWebView.loadUrl(String.format("javascript: navigator.geolocation.onSuccessCallback(%s, %s)", lat, lng)) }
    }

    private fun stopUsingGPS() {
        // Requires a timeout scheduled by getLocation beforehand, since runnable is dereferenced
        // without a null check.
        handler.removeCallbacks(runnable!!)
        locationManager?.removeUpdates(this)
    }

    /**
     * The first update answers the page; stopping here means the timeout never sends a second
     * answer.
     */
    override fun onLocationChanged(location: Location) {
        returnLocation(location.latitude, location.longitude)
        stopUsingGPS()
    }

    override fun onProviderDisabled(provider: String) {
        returnError()
    }

    private fun showSettingsAlert() {
        AlertDialog.Builder(mContext)
            .setTitle(R.string.location_settings)
            .setCancelable(false)
            .setMessage(R.string.location_error_message)
            .setPositiveButton(R.string.settings) { _, _ ->
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                mContext.startActivity(intent)
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            .create()
            .show()
    }

    override fun onProviderEnabled(provider: String) {
        // not implemented
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        // not implemented
    }

    override fun onBind(arg0: Intent): IBinder? = null

    companion object {
        /**
         * One meter minimum distance between updates.
         */
        private const val MIN_DISTANCE_BW_UPDATES = 1L
        private const val MIN_TIME_BW_UPDATES = (10000L) // 10 seconds
        private const val LOCATION_TIMEOUT = (25000L) // 25 seconds
    }
}
