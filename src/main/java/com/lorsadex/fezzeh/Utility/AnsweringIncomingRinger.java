/*
 * Rings and vibrates for an incoming call until stopped or a deadline passes. start ends any
 * earlier session, schedules the expiry on the main looper and runs update. update applies the
 * current ringer mode, then reposts itself every 750 ms, so changes to mode, ring volume or the
 * vibrate setting take effect while ringing. stop removes both callbacks and clears onExpired,
 * which update reads as the active flag. Expiry stops everything before calling the saved timeout.
 */
package com.lorsadex.fezzeh.Utility;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

/** Rings and vibrates for an incoming call, following the ringer mode, until stopped or expired. */
public final class AnsweringIncomingRinger {
    /**
     * Off 0 ms, on 500 ms, off 1000 ms; repeat index 0 loops the whole pattern.
     */
    private static final long[] VIBRATION_PATTERN = {0L, 500L, 1_000L};
    /**
     * Used by the ringtone and by vibration below API 33, so both are marked as ringtone output.
     */
    private static final AudioAttributes RING_ATTRIBUTES = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();

    private final Context context;
    private final AudioManager audioManager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable checkMode = this::update;
    /**
     * The callback is read first because stop clears onExpired; it runs after the ringer is
     * already silent.
     */
    private final Runnable expire = () -> {
        Runnable timeout = this.onExpired;
        stop();
        if (timeout != null) {
            timeout.run();
        }
    };

    private Ringtone ringtone;
    private Vibrator vibration;
    private Runnable onExpired;

    public AnsweringIncomingRinger(Context context) {
        this.context = context.getApplicationContext();
        audioManager = this.context.getSystemService(AudioManager.class);
    }

    /**
     * Zero or negative time runs the timeout at once without ringing, so timeout must then be
     * non-null. Expiry is capped at 60 s: with 90000 ms left, ringing ends and timeout runs after
     * 60000 ms.
     */
    public void start(long remainingMillis, Runnable timeout) {
        stop();
        if (remainingMillis <= 0) {
            timeout.run();
            return;
        }
        onExpired = timeout;
        main.postDelayed(expire, Math.min(remainingMillis, 60_000L));
        update();
    }

    private void update() {
        // onExpired is set only between start and stop, so a poll that runs after stop exits here
        // without reposting. A null timeout passed to start also leaves it null, so nothing rings.
        if (audioManager == null || onExpired == null) {
            return;
        }
        int mode = audioManager.getRingerMode();
        // Silent mode neither rings nor vibrates; vibrate mode always vibrates; normal mode
        // vibrates only when the setting allows it.
        boolean playRingtone = mode == AudioManager.RINGER_MODE_NORMAL
            && audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0;
        boolean vibrate = mode == AudioManager.RINGER_MODE_VIBRATE
            || mode == AudioManager.RINGER_MODE_NORMAL && ringVibrationEnabled();
        if (playRingtone) {
            playRingtone();
        } else {
            stopRingtone();
        }
        if (vibrate) {
            // Skipped when already vibrating so the 750 ms poll does not restart the waveform.
            if (vibration == null) {
                startVibration();
            }
        } else {
            stopVibration();
        }
        main.postDelayed(checkMode, 750L);
    }

    @SuppressWarnings("deprecation")
    private boolean ringVibrationEnabled() {
        try {
            // The older vibrate-when-ringing flag, default 0, becomes the default for the
            // intensity setting, so a missing intensity value falls back to it.
            int fallback = Settings.System.getInt(
                context.getContentResolver(),
                Settings.System.VIBRATE_WHEN_RINGING,
                0
            );
            return Settings.System.getInt(
                context.getContentResolver(),
                "ring_vibration_intensity",
                fallback
            ) > 0;
        } catch (SecurityException e) {
            return false;
        }
    }

    private void playRingtone() {
        try {
            // Built once per session and reused; only P and later can loop it.
            if (ringtone == null) {
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
                    context,
                    RingtoneManager.TYPE_RINGTONE
                );
                if (uri == null) return;
                ringtone = RingtoneManager.getRingtone(context, uri);
                if (ringtone == null) return;
                ringtone.setAudioAttributes(RING_ATTRIBUTES);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                }
            }
            // Below P the tone plays once, and each poll replays it once it has finished.
            if (!ringtone.isPlaying()) {
                ringtone.play();
            }
        } catch (RuntimeException e) {
            // Dropping the ringtone lets the next poll try to build it again.
            stopRingtone();
        }
    }

    @SuppressWarnings("deprecation")
    private void startVibration() {
        try {
            // From S the default vibrator comes from VibratorManager; otherwise, or if that
            // service is missing, the Vibrator service is used.
            VibratorManager manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? context.getSystemService(VibratorManager.class)
                : null;
            Vibrator selected = manager != null
                ? manager.getDefaultVibrator()
                : context.getSystemService(Vibrator.class);
            if (selected == null || !selected.hasVibrator()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= 33) {
                selected.vibrate(
                    VibrationEffect.createWaveform(VIBRATION_PATTERN, 0),
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_RINGTONE)
                );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                selected.vibrate(
                    VibrationEffect.createWaveform(VIBRATION_PATTERN, 0),
                    RING_ATTRIBUTES
                );
            } else {
                selected.vibrate(VIBRATION_PATTERN, 0, RING_ATTRIBUTES);
            }
            // Stored only after vibrate succeeds, so a failure leaves it null and the next poll
            // retries.
            vibration = selected;
        } catch (RuntimeException e) {
            stopVibration();
        }
    }

    private void stopRingtone() {
        if (ringtone == null) return;
        try {
            ringtone.stop();
        } catch (RuntimeException ignored) {
        }
        // Cleared even if stop threw, so a fresh instance is built next time.
        ringtone = null;
    }

    private void stopVibration() {
        if (vibration == null) return;
        vibration.cancel();
        vibration = null;
    }

    public void stop() {
        // Removing both callbacks first means no poll or expiry runs against an ended session;
        // start relies on this to reset a previous call.
        main.removeCallbacks(checkMode);
        main.removeCallbacks(expire);
        onExpired = null;
        stopRingtone();
        stopVibration();
    }
}
