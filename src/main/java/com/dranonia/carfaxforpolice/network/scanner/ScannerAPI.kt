/*
 * Fetches the scanner frontend page as raw text through Retrofit and caches it in a process-wide
 * singleton. getScannerService builds the client on first use, after setting the JVM default
 * cookie handler and creating an interceptor that carries the auth token. loadScanner returns
 * cached HTML, reports a stored failure, or starts fetchHtml. The fetchHtml callback updates
 * isLoading, errorOccurred and html before it notifies whichever listener was registered last.
 */
package com.dranonia.carfaxforpolice.network.scanner

import com.dranonia.carfaxforpolice.Config
import com.dranonia.carfaxforpolice.ErrorHandlingCallback
import com.dranonia.carfaxforpolice.RetrofitError
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.ecrash_base.util.LogUtil
import com.dranonia.carfaxforpolice.network.PcaInterceptor
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

object ScannerAPI {

    private val scannerBaseUrl = Config.APP_SCANNER_BASE_URL

    private var scannerInterceptor: PcaInterceptor? = null

    private var scannerService: ScannerService? = null

    var isLoading = false
    var html: String? = null
    var onScannerLoadedListener: OnScannerLoadedListener? = null
    var errorOccurred = false

    private var cookieManager: CookieManager? = null

    fun getScannerService(): ScannerService {
        if (scannerService == null) {
            init()
            scannerInterceptor = PcaInterceptor(false)
            // This must come after the interceptor is created, because setScannerToken writes into
            // scannerInterceptor and does nothing while it is null.
            setScannerToken()
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = LogUtil.getLogLevel()

            val client = OkHttpClient.Builder()
                .addInterceptor(scannerInterceptor!!)
                .addInterceptor(loggingInterceptor)
                .build()

            val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(scannerBaseUrl)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
            scannerService = retrofit.create(ScannerService::class.java)
        }
        return scannerService!!
    }

    private fun init() {
        cookieManager = CookieManager()
        cookieManager?.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        // Makes this manager the JVM-wide default cookie handler and replaces any earlier default.
        CookieHandler.setDefault(cookieManager)
    }

    /**
     * Call this again when the auth token changes, because the interceptor keeps the value that
     * was read at call time.
     */
    fun setScannerToken() {
        scannerInterceptor?.token = Settings.getInstance().getAuthToken()
    }

    /**
     * The listener is replaced even when no callback is passed, so a call with null silences a
     * fetch that is already running. While isLoading is true, no branch runs, and the new listener
     * waits for the result. A stored error is reported once and then cleared, so the next call
     * fetches again if no HTML is cached.
     */
    fun loadScanner(callback: OnScannerLoadedListener? = null, refetch: Boolean = false) {
        onScannerLoadedListener = callback
        if (refetch) fetchHtml()
        else if (!isLoading && !html.isNullOrEmpty()) onScannerLoadedListener?.onHtmlLoadSuccess(html!!)
        else if (!isLoading && errorOccurred) {
            errorOccurred = false
            onScannerLoadedListener?.onHtmlLoadFailure()
        } else if (!isLoading && html.isNullOrEmpty()) fetchHtml()
    }

    private fun fetchHtml() {
        // This is set before the request is queued, so overlapping loadScanner calls do not start
        // a second request.
        isLoading = true
        getScannerService().scannerFrontend().enqueue(object : ErrorHandlingCallback<String>() {
            override fun success(response: Response<String>?) {
                isLoading = false
                errorOccurred = false
                html = response?.body()

                // A blank body is still stored and errorOccurred stays false, but the listener is
                // told the load failed.
                if (!html.isNullOrBlank())
                    onScannerLoadedListener?.onHtmlLoadSuccess(html!!)
                else
                    onScannerLoadedListener?.onHtmlLoadFailure()

            }

            override fun failure(error: RetrofitError<String>) {
                isLoading = false
                // This stays true until loadScanner reports it, and html keeps any earlier value.
                errorOccurred = true
                onScannerLoadedListener?.onHtmlLoadFailure()
            }
        })
    }

}
