/*
 * Runs ML Kit barcode detection on camera frames and turns each result into overlay graphics and
 * states on the shared WorkflowModel. detectInImage hands a frame to the scanner, and onSuccess
 * then looks for a barcode covering the overlay center. A centered barcode starts a loading
 * animation and the SEARCHING state. When the animation reaches its end, the SEARCHED state and
 * the barcode are published. Otherwise the reticle animation runs and the state goes back to
 * DETECTING, while the activity's last wrong scan blocks processing for 3000 ms.
 */
package com.dranonia.carfaxforpolice.vin_scanner.camera

import android.animation.ValueAnimator
import com.dranonia.carfaxforpolice.ecrash_base.util.LogUtil
import com.dranonia.carfaxforpolice.vin_scanner.BarcodeScannerActivity
import com.dranonia.carfaxforpolice.vin_scanner.visuals.BarcodeLoadingGraphic
import com.dranonia.carfaxforpolice.vin_scanner.visuals.BarcodeReticleGraphic
import com.dranonia.carfaxforpolice.vin_scanner.visuals.CameraReticleAnimator
import com.dranonia.carfaxforpolice.vin_scanner.visuals.GraphicOverlay
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.IOException

/** A processor to process the barcode results detected in image frames. */
class BarcodeProcessor(
    barcodeScannerActivity: BarcodeScannerActivity,
    graphicOverlay: GraphicOverlay,
    private val workflowModel: WorkflowModel
) : FrameProcessor<List<Barcode>>() {

    val barcodeActivity: BarcodeScannerActivity = barcodeScannerActivity

    /**
     * Restricts detection to these four formats, so other symbologies are never reported.
     */
    private val options = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(
            Barcode.FORMAT_CODE_128,
            Barcode.FORMAT_CODE_39,
            Barcode.FORMAT_QR_CODE,
            Barcode.FORMAT_DATA_MATRIX
        ).build()

    private val scanner: BarcodeScanner = BarcodeScanning.getClient(options)
    private val cameraReticleAnimator: CameraReticleAnimator = CameraReticleAnimator(graphicOverlay)

    /**
     * Closes the scanner after the base class stops; an IOException from close is only logged, so
     * stop does not throw it.
     */
    override fun stop() {
        super.stop()
        try {
            scanner.close()
        } catch (e: IOException) {
            LogUtil.LOGE(javaClass.simpleName, "Failed to close barcode detector!", e)
        }

    }

    override fun detectInImage(image: InputImage): Task<List<Barcode>> {
        return scanner.process(image)
    }

    override fun onSuccess(
      results: List<Barcode>,
      graphicOverlay: GraphicOverlay
    ) {
        // Results that arrive while the camera is not live are dropped and leave the overlay
        // untouched.
        if (!workflowModel.isCameraLive) {
            return
        }
        val detectedBarcode: Barcode?
        val currentTime = System.currentTimeMillis()

        LogUtil.LOGD(javaClass.simpleName, "Barcode result size: ${results.size}")
        // Pick the first barcode whose bounding box covers the center of the overlay.
        detectedBarcode = results.find { barcode ->
            val boundingBox = barcode.boundingBox ?: return@find false
            // Bounding boxes are translated into overlay coordinates before testing the center
            // point; barcodes without a box are skipped.
            graphicOverlay.translateRect(boundingBox).contains(graphicOverlay.width / 2F, graphicOverlay.height / 2F)
        }

        graphicOverlay.clear()

        // Example: with a retry count of 1 and a wrong scan 1200 ms ago, an invalid VIN still
        // counts as active, so even a centered barcode shows the reticle.
        if (detectedBarcode != null && !isInvalidVinDetected(currentTime)) {
            cameraReticleAnimator.cancel()
            // With no retries, a wrong scan less than 3000 ms ago still skips the animation, so
            // this frame ends with an empty overlay and an unchanged state.
            if (isReadyToProcessBarcode(currentTime)) {
                val loadingAnimator = createLoadingAnimator(graphicOverlay, detectedBarcode)
                loadingAnimator.start()
                graphicOverlay.add(BarcodeLoadingGraphic(graphicOverlay, loadingAnimator))
                workflowModel.setWorkflowState(WorkflowModel.WorkflowState.SEARCHING)
            }
        } else {
            cameraReticleAnimator.start()
            graphicOverlay.add(BarcodeReticleGraphic(graphicOverlay, cameraReticleAnimator))
            // INVALID_VIN is kept so that reticle frames do not overwrite it with DETECTING.
            if (workflowModel.workflowState.value != WorkflowModel.WorkflowState.INVALID_VIN) {
                workflowModel.setWorkflowState(WorkflowModel.WorkflowState.DETECTING)
            }

        }
        graphicOverlay.invalidate()
    }


    override fun onFailure(e: Exception) {
        LogUtil.LOGE(javaClass.simpleName, "Barcode detection failed!", e)
    }

    private fun isInvalidVinDetected(currentTime: Long): Boolean {
        return barcodeActivity.currentRetry > 0 && !isReadyToProcessBarcode(currentTime)
    }

    /**
     * Example: after a wrong scan at t=10000, t=13000 is not ready and t=13001 is ready, because
     * the comparison is strict.
     */
    private fun isReadyToProcessBarcode(currentTime: Long): Boolean {
        return currentTime - barcodeActivity.getLastTimeWrongBarcodeScanned() > 3000L
    }

    private fun createLoadingAnimator(graphicOverlay: GraphicOverlay, barcode: Barcode): ValueAnimator {
        val endProgress = END_PROGRESS_OF_ANIMATION
        // The animator runs from 0 to 1.1 over 2000 ms. Each update below the end only redraws.
        // The update at the end value clears the overlay, sets SEARCHED and publishes the barcode.
        return ValueAnimator.ofFloat(0f, endProgress).apply {
            duration = DURATION_OF_SEARCHING_ANIMATION_IN_MILLISECONDS
            addUpdateListener {
                if ((animatedValue as Float) >= endProgress) {
                    graphicOverlay.clear()
                    workflowModel.setWorkflowState(WorkflowModel.WorkflowState.SEARCHED)

                    workflowModel.detectedBarcode.value = barcode
                } else {
                    graphicOverlay.invalidate()
                }
            }
        }
    }

    companion object {
        // Duration for the barcode loading animator to finish.
        private const val DURATION_OF_SEARCHING_ANIMATION_IN_MILLISECONDS: Long = 2000
        // End progress for the barcode loading animator.
        private const val END_PROGRESS_OF_ANIMATION = 1.1f
    }
}
