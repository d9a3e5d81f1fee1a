/*
 * Chooses screen-share capture size, frame rate, bitrate and a single simulcast layer for a live
 * class. It also predicts, on the viewing side, which short edge a requested quality should
 * deliver. capture fits the source within 1280×720, and encoding and layers derive encoder
 * settings from that result. expectedShortEdge and matchesReceived compare the prediction with a
 * received frame.
 */
package com.lorsadex.fezzeh.livekit

import io.livekit.android.room.track.CustomVideoPreset
import io.livekit.android.room.track.ScreenSharePresets
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset
import io.livekit.android.room.track.VideoQuality
import kotlin.math.abs
import kotlin.jvm.JvmStatic

object LiveClassScreenQuality {
  const val DEFAULT = 480
  const val MAX_BITRATE = 1_500_000
  val MAX_FPS = ScreenSharePresets.H720_FPS15.encoding.maxFps
  const val MAX_LONG_EDGE = 1280
  const val MAX_SHORT_EDGE = 720
  const val ECONOMY_BITRATE = 600_000
  const val ECONOMY_FPS = 10

  fun valid(height: Int) = height == 480 || height == 720

  fun capture(width: Int, height: Int): VideoCaptureParameter {
    // Clamping to at least 2 keeps the divisions below from using zero or negative edges.
    val long = maxOf(width, height).coerceAtLeast(2)
    val short = minOf(width, height).coerceAtLeast(2).toDouble()
    // For example, a 2560×1600 source gives scale = min(1, 0.45, 0.5) = 0.45, producing 1152×720
    // at MAX_FPS.
    val scale = minOf(
      1.0,
      MAX_SHORT_EDGE / short,
      MAX_LONG_EDGE / long.toDouble(),
    )
    // Rounds down to an even pixel count of at least 2.
    fun even(value: Double) =
      (value.toInt() and -2).coerceAtLeast(2)
    val outputShort = even(short * scale)
    return VideoCaptureParameter(
      width = even(long * scale),
      height = outputShort,
      maxFps = if (outputShort <= 480) ECONOMY_FPS else MAX_FPS,
      false,
    )
  }

  /**
   * There is one layer with a short edge of 480 at 600 kbps and 10 fps.
   */
  fun layers(capture: VideoCaptureParameter): List<VideoPreset> =
    listOf(layer(capture, 480, VideoEncoding(ECONOMY_BITRATE, ECONOMY_FPS)))

  private fun layer(
    parameter: VideoCaptureParameter,
    targetShort: Int,
    encoding: VideoEncoding,
  ): VideoPreset {
    val fps = minOf(encoding.maxFps, MAX_FPS)
    fun even(value: Int) = (value and -2).coerceAtLeast(2)
    // For example, a 1280×960 capture gives scale 0.5 and a 640×480 layer. Captures with a short
    // edge of 480 or less stay unscaled.
    val scale = minOf(1.0, targetShort / minOf(
      parameter.width,
      parameter.height,
    ).toDouble())
    val encoded = encoding.copy(maxFps = fps)
    return CustomVideoPreset(
      VideoCaptureParameter(
        width = even((parameter.width * scale).toInt()),
        height = even((parameter.height * scale).toInt()),
        maxFps = fps,
        false,
      ),
      encoded,
    )
  }

  fun encoding(capture: VideoCaptureParameter): VideoEncoding {
    // This uses the same 480 threshold as capture's frame-rate choice, so small captures get 600
    // kbps at 10 fps. Larger captures keep the 720p preset's frame rate with a 1.5 Mbps bitrate.
    if (minOf(capture.width, capture.height) <= 480) {
      return VideoEncoding(
        ECONOMY_BITRATE,
        ECONOMY_FPS,
      )
    }
    return ScreenSharePresets.H720_FPS15.encoding.copy(
      MAX_BITRATE,
    )
  }

  @JvmStatic
  fun expectedShortEdge(requested: Int, width: Int, height: Int): Int {
    // A result of 0 never satisfies matchesReceived.
    if (width <= 0 || height <= 0) return 0
    return when (
      requestedQuality(requested, width, height)
    ) {
      VideoQuality.HIGH -> minOf(width, height)
      VideoQuality.MEDIUM -> minOf(720, minOf(width, height))
      VideoQuality.LOW -> minOf(480, minOf(width, height))
    }
  }

  @JvmStatic
  fun matchesReceived(expected: Int, actual: Int): Boolean =
    expected > 0 &&
      actual > 0 &&
      abs(expected - actual) <=
        maxOf(12, expected / 50)

  fun requestedQuality(
    requested: Int,
    width: Int,
    height: Int,
  ): VideoQuality {
    // Any request other than 480 or 720 throws IllegalArgumentException.
    require(valid(requested))
    val actual = minOf(width, height)
    return when {
      // For example, with requested 720, a 1280×1024 source is MEDIUM (expected 720), while
      // 900×800 is LOW (expected 480).
      actual in 1..requested -> VideoQuality.HIGH
      requested == 480 -> VideoQuality.LOW
      maxOf(width, height) >= 960 -> VideoQuality.MEDIUM
      else -> VideoQuality.LOW
    }
  }
}
