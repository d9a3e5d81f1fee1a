// Stand-in for the LiveKit Android SDK, for this project: a TextureView that takes video sinks; it draws nothing, but reports each frame handed to it as drawn.
package io.livekit.android.renderer

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.TextureView
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

open class TextureViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextureView(context, attrs), TextureView.SurfaceTextureListener, VideoSink {
    init {
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    private var released = false

    /** Stands for the drawing: on the main thread, the renderer's own surface texture (made once) is updated. */
    override fun onFrame(frame: VideoFrame) {
        Handler(Looper.getMainLooper()).post {
            if (released || !isAttachedToWindow) return@post
            val current = surfaceTexture ?: SurfaceTexture(false).also {
                setSurfaceTexture(it)
                surfaceTextureListener?.onSurfaceTextureAvailable(it, width, height)
            }
            surfaceTextureListener?.onSurfaceTextureUpdated(current)
        }
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {}

    fun setMirror(mirror: Boolean) {}

    fun release() {
        if (released) return
        released = true
        val current = surfaceTexture ?: return
        if (surfaceTextureListener?.onSurfaceTextureDestroyed(current) != false) current.release()
    }
}
