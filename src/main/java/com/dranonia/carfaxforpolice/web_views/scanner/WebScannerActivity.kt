/*
 * Hosts a web-based document scanner in a WebView and returns the parsed document to the calling
 * screen as an activity result. On first creation it asks ScannerAPI for the scanner HTML and
 * loads it under the frontend URL. The page then talks to native code through the injected
 * JavaScript interface, whose messages ScannerMessageHandler decodes and sends back to this
 * activity's ScannerListener callbacks. Native commands such as torch, camera switch and preview
 * start go the other way through ScannerMessageHandler.postMessage. Camera use needs two grants:
 * the Android runtime permission, relayed to CameraPermissionHandler, and the WebView permission
 * grant, which only the scanner origin receives.
 */
package com.dranonia.carfaxforpolice.web_views.scanner

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.dranonia.carfaxforpolice.BuildConfig
import com.dranonia.carfaxforpolice.Config
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.login.ReloginDialogFragment
import com.dranonia.carfaxforpolice.network.scanner.OnScannerLoadedListener
import com.dranonia.carfaxforpolice.network.scanner.ScannerAPI
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants
import com.dranonia.carfaxforpolice.web_views.CameraPermissionHandler
import com.dranonia.carfaxforpolice.web_views.scanner.model.GsonParser
import com.dranonia.carfaxforpolice.web_views.scanner.model.ScannerNativeMessage
import com.dranonia.carfaxforpolice.web_views.scanner.model.ScannerNativeMessageType
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.BaseDocument

class WebScannerActivity : AppCompatActivity(), ScannerListener, OnScannerLoadedListener {

    /**
     * Name under which the interface is exposed to page scripts. The window.webkit shim in
     * onPageStarted calls getMessage on this same name, so the two must stay in step.
     */
    private val JAVASCRIPT_OBJ = "jsMessageHandler"
    internal var webView: WebView? = null
    private var scannerMessageHandler: ScannerMessageHandler? = null
    private var cameraPermissionHandler: CameraPermissionHandler? = null
    private var loader: View? = null
    private var flashToggle: CheckBox? = null
    private var switchCamera: View? = null
    /**
     * Fragment tag for the relogin dialog that is shown when a response has status 401.
     */
    internal val errorDialogTag = "errorDialog"
    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera prompt.
     */
    private val CAMERA_PERMISSION_REQUEST_CODE = 2
    private val SCANNER_BASE_URL = Config.CFP_FRONTEND_URL

    /**
     * Compares scheme and host without regard to case, and port exactly, against the frontend base
     * URL; the path and query are ignored. Uri.getPort gives -1 when no port is written, so a URL
     * with an explicit port does not match a base that omits it, even when the port is the
     * scheme's default.
     */
    private fun isScannerOrigin(url: String?): Boolean {
        if (url == null) return false
        val uri = Uri.parse(url)
        val base = Uri.parse(SCANNER_BASE_URL)
        return uri.scheme.equals(base.scheme, ignoreCase = true) &&
            uri.host.equals(base.host, ignoreCase = true) &&
            uri.port == base.port
    }


    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Remote inspection of page contents is enabled only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        setContentView(R.layout.scanner_webview)
        webView = findViewById(R.id.scanner_webview)
        supportActionBar?.hide()

        // Settings, the JavaScript interface and both clients are all in place before ScannerAPI
        // can deliver HTML to load.
        prepareWebViewSettings()
        cameraPermissionHandler = CameraPermissionHandler(webView!!)
        scannerMessageHandler = ScannerMessageHandler(webView!!, this)

        webView?.addJavascriptInterface(JavaScriptInterface(scannerMessageHandler!!), JAVASCRIPT_OBJ)
        webView?.webChromeClient = getWebChromeClient()
        webView?.webViewClient = getWebViewClient()

        loader = findViewById(R.id.pbFooterLoading)

        flashToggle = findViewById(R.id.flash)
        flashToggle?.setOnCheckedChangeListener { _, isOn ->
            setTorch(isOn)
        }
        switchCamera = findViewById(R.id.switch_camera)
        switchCamera?.setOnClickListener {
            // The loader stays visible until onChangeDeviceCompleted, or an error callback, hides
            // it.
            showLoader(true)
            scannerMessageHandler?.postMessage(ScannerNativeMessage(ScannerNativeMessageType.CHANGE_DEVICE))
        }
        findViewById<View>(R.id.close_camera).setOnClickListener {
            finish()
        }
        // Only a fresh start fetches the scanner HTML here; a recreated activity does not fetch it
        // again in this method.
        if (savedInstanceState == null) {
            ScannerAPI.loadScanner(this)
        }
    }

    /**
     * Used both by the flash checkbox and by finish, which turns the torch off.
     */
    private fun setTorch(isOn: Boolean) {
        scannerMessageHandler?.postMessage(ScannerNativeMessage(ScannerNativeMessageType.SET_TORCH, isOn))
    }

    /**
     * Goes through the finish override, so the torch is switched off here as well.
     */
    override fun onBackPressed() {
        finish()
    }

    private fun prepareWebViewSettings() {
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.mediaPlaybackRequiresUserGesture = false
        webView?.settings?.allowFileAccessFromFileURLs = true
        webView?.settings?.allowUniversalAccessFromFileURLs = true
        // Uses cached resources even when they are stale, and goes to the network only for
        // resources that are not cached.
        webView?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        webView?.settings?.userAgentString = "Android PCA Mobile App/" + Settings.getInstance().appVersion

    }

    private fun getWebViewClient(): WebViewClient {
        return object : WebViewClient() {

            /**
             * The two shim scripts run on every page start, whatever the origin. The auth-token
             * check runs only for scanner-origin pages.
             */
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val isScannerPage = isScannerOrigin(url)
                webView?.post {
                    // Route window.webkit.messageHandlers calls to the native JS interface
                    webView?.evaluateJavascript("javascript: window.webkit={messageHandlers:{$JAVASCRIPT_OBJ:{postMessage:function(message) {$JAVASCRIPT_OBJ.getMessage(message)} }}};",
                        null)
                    webView?.evaluateJavascript("javascript: window.cfxMobileApp=true; window.cfxWebViewScanner=true", null)
                    // Put the auth token into session storage when it is missing, then reload
                    if (isScannerPage) {
                        // evaluateJavascript returns the JSON form of the result, so a missing
                        // item arrives as the string "null". After the token is stored, the page
                        // reloads. On the reloaded page the item comes back as a quoted string, so
                        // no second reload happens.
                        webView!!.evaluateJavascript(getScriptForGettingSessionStorage()) { it ->
                            if (it == "null") {
                                webView!!.evaluateJavascript(getScriptForSettingSessionStorage()) { webView!!.reload() }
                            }
                        }
                    }
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                webView?.post {
                    // The navigator override from CameraPermissionHandler is injected again after
                    // every finished load.
                    webView?.evaluateJavascript(
                        "javascript: ${cameraPermissionHandler!!.scriptToOverrideNavigator}",
                        null
                    )
                }
            }

            // HTTP statuses reach onReceivedHttpError; onReceivedError only gets the negative ERROR_* codes.
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, error: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, error)

                // A 401 from any request, including requests outside the scanner, opens the
                // relogin dialog.
                if (error != null && error.statusCode == AppConstants.UNAUTHORIZED) {
                    val loginErrorDialog = ReloginDialogFragment()
                    loginErrorDialog.show(fragmentManager, errorDialogTag)
                }

                // Only URLs containing the scanner base trigger the retry dialog. A 401 on such a
                // URL passes both checks and shows both dialogs.
                if (isScannerError(request) && error != null && error.statusCode >= 400) {
                    showErrorWhileWebViewLoading()
                }
            }

            /**
             * Substring match on the full URL, so any URL containing the base string anywhere
             * counts.
             */
            private fun isScannerError(request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                return url.contains(Config.APP_SCANNER_BASE_URL)
            }
        }
    }

    private fun getWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            /**
             * Grants every resource the page asked for when the origin matches, and denies the
             * whole request otherwise.
             */
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    if (isScannerOrigin(request.origin?.toString())) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }
            }
        }
    }

    internal fun getScriptForSettingSessionStorage(): String {
        // The token is placed inside single quotes in the script text.
        return "javascript: sessionStorage.setItem('authToken','${Settings.getInstance().authToken}');"
    }

    internal fun getScriptForGettingSessionStorage(): String {
        return "javascript: sessionStorage.getItem('authToken');"
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Retry refetches with the second
     * argument set to true; Cancel closes the activity.
     */
    internal fun showErrorWhileWebViewLoading() {
        AlertDialog.Builder(this)
            .setTitle(R.string.camera_error)
            .setCancelable(false)
            .setMessage(R.string.scanner_error_message)
            .setPositiveButton(R.string.retry) { dialog, _ ->
                ScannerAPI.loadScanner(this, true)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                finish()
                dialog.dismiss()
            }
            .create()
            .show()
    }

    private class JavaScriptInterface
    constructor(private val scannerMessageHandler: ScannerMessageHandler) {

        @JavascriptInterface
        fun getMessage(message: String) {
            val scannerMessage = scannerMessageHandler.getMessage(message)
            // When getMessage returns null, the message is dropped silently.
            scannerMessage?.let { scannerMessageHandler.handleMessage(scannerMessage) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, since only CAMERA is requested. An empty array, as
            // from a cancelled prompt, counts as refused.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraPermissionHandler!!.onAllow()
            } else {
                cameraPermissionHandler!!.onRefuse()
            }
        }
    }

    override fun onHtmlLoadSuccess(html: String?) {
        // The base URL gives the loaded HTML the frontend origin, so isScannerOrigin accepts its
        // permission requests and token check, and relative URLs resolve against that base.
        webView?.loadDataWithBaseURL(
            SCANNER_BASE_URL,
            html,
            "text/html; charset=utf-8",
            "UTF-8",
            null)
    }

    override fun onHtmlLoadFailure() {
        showErrorWhileWebViewLoading()
    }

    override fun onCameraPermissionRequest() {
        // When the permission is already held, the page is allowed right away without a prompt.
        if (ContextCompat.checkSelfPermission(baseContext, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
        } else {
            cameraPermissionHandler!!.onAllow()
        }
    }

    override fun onScannerReady() {
        // The preview starts only after the page reports that it is ready.
        scannerMessageHandler?.postMessage(ScannerNativeMessage(ScannerNativeMessageType.START_PREVIEW))
    }

    override fun onResult(document: BaseDocument?, rawJson: Any?) {
        showLoader(false)
        // A null document means the barcode could not be turned into a document; the user sees the
        // error, and OK then closes the activity.
        document?.let {
            val output = Intent().apply {
                putExtra("SCANNER_PARSED_DOCUMENT_KEY", document)
                // The raw payload is serialised to a JSON string with Gson before it goes into the
                // intent.
                putExtra(AppConstants.IntentExtras.SCANNER_PARSED_DOCUMENT_RAW_KEY, GsonParser.instance.toJson(rawJson))
            }
            setResult(Activity.RESULT_OK, output)
            finish()
        } ?: showCloseableError(R.string.barcode_not_supported)
    }

    override fun finish() {
        // The torch is turned off on every exit path: close button, back, result and error
        // dialogs.
        setTorch(false)
        super.finish()
    }

    private fun showCloseableError(messageId: Int, callback: (() -> Unit)? = null) {
        AlertDialog.Builder(this)
            .setTitle(R.string.camera_error)
            .setCancelable(false)
            .setMessage(messageId)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
                // invoke returns Unit, which is never null, so finish runs only when no callback
                // was given.
                callback?.invoke() ?: finish()
            }
            .create()
            .show()
    }

    override fun onTorchSupportedInfo(isSupported: Boolean) {
        showLoader(false)
        runOnUiThread {
            // The checkbox is reset to off each time support is reported. INVISIBLE hides the
            // toggle but keeps its space in the layout.
            flashToggle?.isChecked = false
            flashToggle?.visibility = if (isSupported) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun showLoader(show: Boolean) {
        runOnUiThread {
            // GONE hides the loader and frees its space in the layout.
            loader?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    override fun onChangeDeviceCompleted() {
        showLoader(false)
    }

    override fun onCameraNotPermitted() {
        showCloseableError(R.string.camera_not_permitted)
        showLoader(false)
    }

    override fun onCameraError() {
        showLoader(false)
        showCloseableError(R.string.scanner_returned_error)
    }

    override fun onParsingError() {
        showLoader(false)
        // Unlike the other error dialogs, OK here restarts the preview instead of closing the
        // activity.
        showCloseableError(R.string.barcode_not_supported) {
            restartScanner()
        }
    }

    override fun onParsingStart() {
        showLoader(true)
    }

    private fun restartScanner() {
        // The message is sent only once the handler exists, that is after onCreate has run.
        scannerMessageHandler?.let {
            scannerMessageHandler?.postMessage(ScannerNativeMessage(ScannerNativeMessageType.RESTART_PREVIEW))
        }
    }

    override fun onRefetch() {
        // Shows the loader and fetches the HTML again with the same flag that Retry uses.
        showLoader(true)
        ScannerAPI.loadScanner(this, true)
    }

    override fun onSwitchSupported() {
        runOnUiThread {
            // Nothing in this activity hides the button again after it is shown.
            switchCamera?.visibility = View.VISIBLE
        }
    }
}
