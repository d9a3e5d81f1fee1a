// Stand-in for the LiveKit Android SDK, for this project: lists the device's cameras (none is opened).
package io.livekit.android.room.track.video

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import livekit.org.webrtc.CameraEnumerator

object CameraCapturerUtils {
    fun createCameraEnumerator(context: Context): CameraEnumerator {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        fun facing(deviceName: String) = manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING)
        return object : CameraEnumerator {
            // A camera-access failure throws here, where WebRTC's Camera2Enumerator logs it and
            // gives an empty list.
            override val deviceNames: Array<String> get() = manager.cameraIdList
            override fun isFrontFacing(deviceName: String) = facing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT
            override fun isBackFacing(deviceName: String) = facing(deviceName) == CameraCharacteristics.LENS_FACING_BACK
        }
    }
}
