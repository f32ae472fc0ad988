/*
 * Builds and caches one client per backend on first use. Three Retrofit 2 services run over
 * OkHttp, each with its own PcaInterceptor and logger, and one Retrofit 1 service is built
 * separately. The CSI and Crashdocs clients use Config.APP_BASE_URL with
 * JsonDateTimestampDeserializer. The eCrash and dictionary clients use Config.APP_ECRASH_BASE_URL
 * with JsonLongTimestampDeserializer. Each Retrofit 2 getter first calls init, which installs a
 * fresh accept-all CookieManager as the process-wide CookieHandler. The setters swap cached
 * services, and the token setters only reach interceptors that a getter has already built.
 */
package com.dranonia.carfaxforpolice.network

import com.dranonia.carfaxforpolice.Config
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.ecrash_base.util.LogUtil
import com.dranonia.carfaxforpolice.utils.JsonDateTimestampDeserializer
import com.dranonia.carfaxforpolice.utils.JsonLongTimestampDeserializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.Date
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit.RestAdapter
import retrofit.converter.GsonConverter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object API {

    /**
     * Kept so setEcrashToken, setEcrashDictionaryToken and token can reach the interceptor of each
     * built client; null until its getter builds one.
     */
    private var csiInterceptor: PcaInterceptor? = null
    private var eCrashInterceptor: PcaInterceptor? = null
    private var eCrashDictionaryInterceptor: PcaInterceptor? = null

    private var cookieManager: CookieManager? = null
    /**
     * Overwritten by every getter; each converter keeps the Gson instance it was built with, so
     * the value left here says nothing about the other clients.
     */
    private var gson: Gson? = null

    private  var csiService: CsiService? = null
    private var eCrashService: ECrashService? = null

    private var eCrashDictionaryService: ECrashDictionaryService? = null
    private var crashdocsService: CrashdocsService? = null

    private val csiBaseUrl = Config.APP_BASE_URL
    private val ecrashBaseUrl = Config.APP_ECRASH_BASE_URL

    @JvmStatic
    fun getCsiService(): CsiService? {
            // Built on first call only; a service injected through setService is returned as is,
            // and csiInterceptor then stays unset.
            if (csiService == null) {
                init()
                gson = GsonBuilder()
                    .registerTypeAdapter(Date::class.java, JsonDateTimestampDeserializer())
                    .create()
                csiInterceptor = PcaInterceptor()
                val logger: HttpLoggingInterceptor =
                    HttpLoggingInterceptor().apply {
                        level = LogUtil.getLogLevel()
                    }
                val builder = OkHttpClient.Builder()
                // OkHttp runs application interceptors in the order added, so the logger sees the
                // request after PcaInterceptor has added its headers.
                val okHttpClient: OkHttpClient = builder.addInterceptor(csiInterceptor!!)
                    .addInterceptor(logger)
                    .build()
                val retrofitBuilder = Retrofit.Builder().baseUrl(csiBaseUrl).client(okHttpClient)
                val retrofit = retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson!!)).build()
                csiService = retrofit.create(CsiService::class.java)
            }
            return csiService
        }

    @JvmStatic
    fun getECrashService(): ECrashService? {
            if (eCrashService == null) {
                init()
                // Same build as the CSI client except for the base URL and the Date deserializer.
                gson = GsonBuilder()
                    .registerTypeAdapter(Date::class.java, JsonLongTimestampDeserializer())
                    .create()
                eCrashInterceptor = PcaInterceptor()
                val logger: HttpLoggingInterceptor =
                    HttpLoggingInterceptor().apply {
                        level = LogUtil.getLogLevel()
                    }
                val builder = OkHttpClient.Builder()
                val okHttpClient: OkHttpClient = builder.addInterceptor(eCrashInterceptor!!)
                    .addInterceptor(logger)
                    .build()
                val retrofitBuilder = Retrofit.Builder().baseUrl(ecrashBaseUrl).client(okHttpClient)
                val retrofit = retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson!!)).build()
                eCrashService = retrofit.create(ECrashService::class.java)
            }
            return eCrashService
        }

    @JvmStatic
    val eCrashDictionariesService: ECrashDictionaryService?
        get() {
            if (eCrashDictionaryService == null) {
            init()
            gson = GsonBuilder()
                .registerTypeAdapter(Date::class.java, JsonLongTimestampDeserializer())
                .create()
            eCrashDictionaryInterceptor = PcaInterceptor()
            val logger: HttpLoggingInterceptor =
                HttpLoggingInterceptor().apply {
                    level = LogUtil.getLogLevel()
                }
            val builder = OkHttpClient.Builder()
            val okHttpClient: OkHttpClient = builder.addInterceptor(eCrashDictionaryInterceptor!!)
                .addInterceptor(logger)
                .build()
            // Only this client gets its own callback executor; the other two use Retrofit's
            // default, which on Android posts callbacks to the main thread.
            val retrofitBuilder = Retrofit.Builder()
                .baseUrl(ecrashBaseUrl)
                .callbackExecutor(Executors.newSingleThreadExecutor())  // callbacks are delivered on a single background thread
                .client(okHttpClient)
            val retrofit = retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson!!)).build()
            eCrashDictionaryService = retrofit.create(ECrashDictionaryService::class.java)
        }
            return eCrashDictionaryService
    }

    /**
     * Retrofit 1 client of the CSI base for the older screens, sending the same User-Agent and
     * Authorization headers as PcaInterceptor.
     */
    @JvmStatic
    fun getCrashdocsService(): CrashdocsService {
        // Does not call init and has no PcaInterceptor, so the token setters do not touch it and
        // X-Auth-Refresh headers on its responses are not read.
        if (crashdocsService == null) {
            crashdocsService = RestAdapter.Builder()
                .setEndpoint(csiBaseUrl)
                .setConverter(GsonConverter(GsonBuilder().registerTypeAdapter(Date::class.java, JsonDateTimestampDeserializer()).create()))
                .setRequestInterceptor { request ->
                    request.addHeader("User-Agent", "Android PCA Mobile App/" + Settings.getInstance().getAppVersion())
                    // Both header values are read from Settings on each request, so a token saved
                    // there by PcaInterceptor is picked up here too.
                    request.addHeader("Authorization", "JWT " + Settings.getInstance().getAuthToken())
                }
                .build()
                .create(CrashdocsService::class.java)
        }
        return crashdocsService!!
    }

    private fun init() {
        // Each call creates a new manager and makes it the default handler, so cookies held by the
        // earlier one are no longer reachable through CookieHandler.
        cookieManager = CookieManager()
        cookieManager!!.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        CookieHandler.setDefault(cookieManager)
    }

    @JvmStatic
    fun setService(serviceInstance: CsiService?) {
        // Replaces the cached service; passing null makes the next getCsiService call build a
        // fresh client.
        csiService = serviceInstance
    }

    @JvmStatic
    fun setECrashService(eCrashServiceInstance: ECrashService?) {
        eCrashService = eCrashServiceInstance
    }

    @JvmStatic
    fun setECrashDictionaryService(eCrashDictionaryService: ECrashDictionaryService?) {
        API.eCrashDictionaryService = eCrashDictionaryService
    }

    @JvmStatic
    fun setEcrashToken(token: String?) {
        // Does nothing until getECrashService has built its client.
        eCrashInterceptor?.token = token
    }

    @JvmStatic
    fun setEcrashDictionaryToken(token: String?) {
        eCrashDictionaryInterceptor?.token = token
    }

    @JvmStatic
    var token: String?
        get() = csiInterceptor.let { if (it != null) it.token else "" }
        set(value) {
            csiInterceptor?.token = value
        }
}
