/*
 * Handles a WebView file chooser request for photos. pickPhoto stores the page's callback and
 * builds a chooser offering the gallery, with multiple selection, and a camera capture when a
 * camera app and an output file are available. It asks for camera permission first if needed,
 * otherwise it shows the chooser. showPicker must run after the permission result, and the
 * activity result must reach onPhotoPicked, which delivers the chosen URIs and clears the stored
 * state.
 */
package com.dranonia.carfaxforpolice.web_views.dex

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.ecrash.ui.report.RequestCodes
import com.dranonia.carfaxforpolice.utils.Utils
import com.dranonia.carfaxforpolice.utils.new_relic.CfpNewRelic
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class PhotoPickerHelper(private val fragment: Fragment) {

    var mChooserIntent: Intent? = null
    private var mFilePathCallback: ValueCallback<Array<Uri>?>? = null
    private var mCameraPhotoUri: Uri? = null

    fun pickPhoto(filePathCallback: ValueCallback<Array<Uri>?>?, context: Context) {
        mChooserIntent = null

        // An earlier request still waiting is ended with null before the new callback replaces it.
        mFilePathCallback?.onReceiveValue(null)
        mFilePathCallback = filePathCallback

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Only offered in the chooser once the output file has been prepared
        var takePictureIntent: Intent? = null

        // Null when no app handles image capture; then only the gallery is offered.
        if (cameraIntent.resolveActivity(context.packageManager) != null) {
            try {
                val file = createNewImageFile(context)
    
                // The authority is the package name with the suffix .provider and must match a
                // FileProvider declared by the app.
                mCameraPhotoUri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri)
                takePictureIntent = cameraIntent
            } catch (e: Exception) {
                val data = mapOf(
                    "userID" to Settings.getInstance().userId,
                    "errorMessage" to e.message,
                )
                CfpNewRelic.recordCameraErrorOnDamagePhoto(data)
            }
        }

        val galleryIntent =
            Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }

        val intentArray: Array<Intent> =
            if (takePictureIntent != null) {
                arrayOf(takePictureIntent)
            } else {
                arrayOf()
            }

        mChooserIntent =
            Intent(Intent.ACTION_CHOOSER).apply {
                putExtra(Intent.EXTRA_INTENT, galleryIntent)
                putExtra(
                    Intent.EXTRA_TITLE,
                    Utils.getString("upload_photo_from"),
                )
                // Places the camera capture alongside the gallery choices in the chooser; an empty
                // array leaves only the gallery.
                putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
            }

        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The chooser stays in mChooserIntent until showPicker runs, which is expected after
            // this request code, 3, returns.
            fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), DEX_PHOTOS_CAMERA_PERMISSION_REQUEST_CODE)
        } else {
            showPicker()
        }
    }

    fun showPicker() {
        // Does nothing if no chooser is prepared or it was already consumed.
        mChooserIntent?.let {
            fragment.startActivityForResult(
                it,
                RequestCodes.INPUT_FILE_REQUEST_CODE.getCode(),
            )
        }
    }

    fun onPhotoPicked(
        data: Intent?,
        success: Boolean,
    ) {
        var results: Array<Uri>? = null

        if (success) {
            // A capture written to EXTRA_OUTPUT can return no data Intent, so the prepared file's
            // URI stands in as the result.
            if (data == null && mCameraPhotoUri != null) {
                results = arrayOf(mCameraPhotoUri!!)
            } else if (data != null) {
                // Multiple selection arrives as clipData; picking three images gives an array of
                // three URIs.
                if (data.clipData != null) {
                    val items = data.clipData!!.itemCount
                    val temp = ArrayList<Uri>()

                    for (i in 0 until items) {
                        temp.add(data.clipData!!.getItemAt(i).uri!!)
                    }

                    results = temp.toTypedArray()
                } else if (data.data != null) {
                    results = arrayOf(data.data!!)
                }
            }
        }

        // Results stay null when the pick failed or was cancelled; pickPhoto must have run first,
        // since the callback is dereferenced without a check.
        mFilePathCallback!!.onReceiveValue(results)
        mFilePathCallback = null
        mChooserIntent = null
    }

    @Throws(IOException::class)
    fun createNewImageFile(context: Context): File {
        // Names look like JPEG_yyyyMMdd_HHmmss_ followed by digits that createTempFile adds, so
        // two photos taken in the same second still get distinct files.
        val timeStamp =
            SimpleDateFormat(
                "yyyyMMdd_HHmmss",
            ).format(Date())
        // When this is null, createTempFile falls back to the default temporary directory.
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile("JPEG_$timeStamp" + "_", ".jpg", storageDir)
    }

    companion object {
        const val DEX_PHOTOS_CAMERA_PERMISSION_REQUEST_CODE = 3
    }
}
