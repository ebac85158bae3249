/*
 * Records one microphone voice note at a time into an AAC .m4a file in the app cache folder
 * "wa-voice". The recorder and outputFile fields are the shared state. start sets both, and
 * stopAndRelease and stopAndDiscard clear both through releaseInternal. isRecording is true
 * exactly while a recorder is held. Callers start, then either take the file with stopAndRelease
 * or drop it with stopAndDiscard.
 */
package com.telsarix.crm;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.util.Locale;

final class NativeWhatsappVoiceRecorder {
    private MediaRecorder recorder;
    private File outputFile;

    boolean isRecording() {
        return recorder != null;
    }

    void start(Context context) throws Exception {
        // Any recording still running is discarded first, so a second start deletes the earlier
        // unfinished file.
        stopAndDiscard();
        File dir = new File(context.getCacheDir(), "wa-voice");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Could not prepare voice cache.");
        }
        outputFile = new File(dir, "voice-" + System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(96000);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // A failed prepare or start removes the recorder and partial file before rethrowing,
            // so isRecording reports false.
            stopAndDiscard();
            throw e;
        }
    }

    File stopAndRelease() {
        File file = outputFile;
        releaseInternal();
        // The file is returned only if it holds bytes; an empty file is deleted and null returned.
        // The caller then owns the returned file.
        if (file != null && file.exists() && file.length() > 0) {
            return file;
        }
        if (file != null && file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        return null;
    }

    void stopAndDiscard() {
        File file = outputFile;
        releaseInternal();
        if (file != null && file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    private void releaseInternal() {
        if (recorder != null) {
            try {
                // stop() can throw, for example if recording never really began. It is ignored so
                // that release() still runs.
                recorder.stop();
            } catch (Exception ignored) {
            }
            try {
                recorder.release();
            } catch (Exception ignored) {
            }
            recorder = null;
        }
        outputFile = null;
    }

    static String mimeType() {
        return "audio/mp4";
    }

    static String fileName() {
        // Produces a fresh timestamped name for the note, separate from the cache file's own name.
        return String.format(Locale.US, "voice-note-%d.m4a", System.currentTimeMillis());
    }
}
