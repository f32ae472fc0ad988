/*
 * A logging facade in which every log method discards its arguments and the HTTP interceptor level
 * is fixed at NONE. The two-argument LOGD and LOGE overloads forward to the three-argument forms
 * with a null cause. DEBUG_MODE is a compile-time false constant.
 */
package com.dranonia.carfaxforpolice.ecrash_base.util;

import okhttp3.logging.HttpLoggingInterceptor;

public class LogUtil {

	/**
	 * Debug logging switch
	 */
	public static final boolean DEBUG_MODE = false;

	public static void LOGD(final String tag, String message, Throwable cause) {
	}

	public static void LOGD(final String tag, String message) {
		LOGD(tag, message, null);
	}

	public static void LOGI(final String tag, String message) {
	}

	public static void LOGE(final String tag, String message, Throwable cause) {
	}

	public static void LOGE(final String tag, String message) {
		LOGE(tag, message, null);
	}

	public static void LOGW(final String tag, String message) {
	}

	public static HttpLoggingInterceptor.Level getLogLevel() {
		return HttpLoggingInterceptor.Level.NONE;
	}
}
