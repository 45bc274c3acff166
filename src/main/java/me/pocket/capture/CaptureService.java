/*
 * Foreground service that owns at most one MediaRecorder and acts on three intent actions. record
 * toggles recording, stop ends it and goes idle, and close ends it and stops the service. Audio
 * goes to a Ui.file(this, ".partial") file, which is renamed to .m4a after a clean stop. The
 * static recording flag lets other classes such as BubbleService and ActionRouter query state
 * through isRecording. Every command replies through an optional ResultReceiver extra.
 */
package me.pocket.capture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.File;

public class CaptureService extends Service {
    private static final String CHANNEL = "capture";
    /**
     * Static so other classes can check the state without a reference to the service. It mirrors
     * whether recorder is non-null.
     */
    private static volatile boolean recording;
    private MediaRecorder recorder;
    private File pending;
    private long started;

    static boolean isRecording() { return recording; }

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "手势入口与录音状态", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent stops the service, since there is no command to act on.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String action = intent.getAction();
        ResultReceiver result = intent.getParcelableExtra("result");
        try {
            if ("close".equals(action)) {
                if (recorder != null) stopRecording();
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            } else if ("stop".equals(action)) {
                if (recorder != null) stopRecording();
                idle();
            } else if ("record".equals(action)) {
                // While a recording runs, record stops and saves it. Otherwise the service enters
                // the foreground first and then starts capture.
                if (recorder != null) { stopRecording(); idle(); }
                else { foreground(); startRecording(); }
            }
        } catch (Exception e) {
            Ui.event(this, "失败：" + e.getClass().getSimpleName() + " " + e.getMessage());
            Ui.message(this, "操作失败：" + e.getMessage());
            // After a failure the service goes idle only when nothing is recording, so a running
            // recording survives.
            if (recorder == null) idle();
        } finally {
            // Always replies with code 0, so a waiting CaptureActivity closes whatever happened.
            if (result != null) result.send(0, Bundle.EMPTY);
        }
        return START_NOT_STICKY;
    }

    private void foreground() {
        Intent open = new Intent(this, MainActivity.class);
        // Request codes 0 and 1 keep the two PendingIntents distinct.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, CaptureService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_wave)
                .setContentTitle("正在录音").setContentText("使用相同手势或通知按钮停止").setContentIntent(pi)
                .setOngoing(true).addAction(new Notification.Action.Builder(null, "停止并保存", stop).build()).build();
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    private void idle() {
        // Leaves the foreground and stops only when no recorder is active.
        if (recorder == null) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
    }

    /**
     * The recorder is configured on a local candidate and stored in the fields only after start
     * succeeds. A failed setup therefore leaves the service not recording, and the file is deleted
     * only if it is still empty.
     */
    private void startRecording() throws Exception {
        File file = Ui.file(this, ".partial");
        MediaRecorder candidate = new MediaRecorder(this);
        try {
            candidate.setAudioSource(MediaRecorder.AudioSource.MIC);
            candidate.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            candidate.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Settings are AAC in an MPEG-4 container at 44.1 kHz and 96 kbps.
            candidate.setAudioSamplingRate(44100);
            candidate.setAudioEncodingBitRate(96000);
            candidate.setOutputFile(file.getAbsolutePath());
            candidate.prepare();
            candidate.start();
            recorder = candidate;
            recording = true;
            pending = file;
            started = SystemClock.elapsedRealtime();
            feedback();
            Ui.event(this, "录音已开始");
        } catch (Exception e) { candidate.release(); if (file.length() == 0) file.delete(); throw e; }
    }

    private void stopRecording() {
        // The fields are cleared before stop, so the state reads not recording even when stop
        // throws. release always runs.
        MediaRecorder active = recorder;
        recorder = null;
        recording = false;
        boolean saved = true;
        // MediaRecorder.stop throws a RuntimeException when no valid data was captured, for
        // example on an immediate stop.
        try { active.stop(); }
        catch (RuntimeException e) { saved = false; }
        finally { active.release(); }
        if (saved) {
            // For example, a file named x.partial is renamed to x.m4a in the same directory. If
            // the rename fails, the partial file is kept.
            String name = pending.getName().replace(".partial", ".m4a");
            File target = new File(pending.getParent(), name);
            saved = pending.renameTo(target);
        }
        // The duration is whole seconds, so 65400 ms reads as 65.
        String message = saved ? "已保存录音（" + ((SystemClock.elapsedRealtime() - started) / 1000) + "秒）" : "录音未能完成，临时文件已保留";
        Ui.event(this, message);
        if (!saved) Ui.message(this, message);
        pending = null;
        // Stopping gives a double pulse (no delay, 90 ms on, 80 ms off, 90 ms on, no repeat).
        // Starting gives a single 90 ms pulse at amplitude 180.
        getSystemService(Vibrator.class).vibrate(VibrationEffect.createWaveform(new long[]{0, 90, 80, 90}, -1), new VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_ACCESSIBILITY).build());
    }

    private void feedback() {
        Vibrator vibrator = getSystemService(Vibrator.class);
        if (vibrator != null) vibrator.vibrate(VibrationEffect.createOneShot(90, 180), new VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_ACCESSIBILITY).build());
    }

    @Override public void onDestroy() {
        // An active recording is finalized and saved before the service goes away.
        if (recorder != null) stopRecording();
        super.onDestroy();
    }
}
