/*
 * Converts Retrofit bodies to and from plain UTF-8 text. Response bodies are read fully into
 * memory and decoded as a String. Outgoing objects must be Strings, which are encoded into a fixed
 * byte buffer that StringTypedOutput writes as text/plain.
 */
package com.dranonia.carfaxforpolice.network.scanner

import java.io.IOException
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.lang.reflect.Type

import retrofit.converter.ConversionException
import retrofit.converter.Converter
import retrofit.mime.TypedInput
import retrofit.mime.TypedOutput

class StringConverter : Converter {

    override fun fromBody(body: TypedInput, type: Type): Any {
        try {
            return body.`in`()
                .readBytes()
                .toString(Charsets.UTF_8)
        } catch (e: IOException) {
            // Read failures are rethrown as Retrofit's ConversionException, so callers see one
            // error type.
            throw ConversionException(e)
        }
    }

    override fun toBody(obj: Any): TypedOutput {
        try {
            // A non-String argument throws ClassCastException here; it is not caught by the
            // handler below.
            return StringTypedOutput(
                bytes = (obj as String).toByteArray(Charsets.UTF_8)
            )
        } catch (e: UnsupportedEncodingException) {
            throw AssertionError(e)
        }
    }

    private class StringTypedOutput(private val bytes: ByteArray) : TypedOutput {

        /**
         * The length counts bytes, not characters, so "é" reports 2.
         */
        override fun length(): Long {
            return bytes.size.toLong()
        }

        override fun writeTo(out: OutputStream) {
            out.write(bytes)
        }

        override fun fileName(): String {
            return ""
        }

        override fun mimeType(): String {
            return MIME_TYPE
        }

        companion object {
            private const val MIME_TYPE = "text/plain; charset=UTF-8"
        }
    }
}
