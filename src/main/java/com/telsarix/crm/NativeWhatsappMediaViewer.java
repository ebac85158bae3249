/*
 * Shows a message's media in a full-screen dialog. Videos play in a VideoView, and every other
 * type goes to the ImageView through NativeWhatsappMediaHelper.loadImage. A download button copies
 * the media into the device's public Downloads, through MediaStore from Android 10 on and by
 * direct file write below that. Blocking work runs through the activity's runIo, and each view
 * change is posted back with runOnUiThread. The raw url is handed to the client and helper, which
 * resolve it themselves; the resolved form is used here only to bail out early and as the video
 * fallback.
 */
package com.telsarix.crm;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.Locale;

final class NativeWhatsappMediaViewer {
    private NativeWhatsappMediaViewer() {
    }

    static void show(NativeWhatsappActivity activity, NativeWhatsappApiClient client, String url, String mediaType) {
        // With no file name given, the download name comes only from the media type.
        show(activity, client, url, mediaType, "");
    }

    static void show(NativeWhatsappActivity activity, NativeWhatsappApiClient client, String url, String mediaType, String fileName) {
        String resolved = NativeWhatsappMediaHelper.resolveMediaUrl(client, url);
        // An unresolvable URL opens no dialog at all.
        if (resolved.isEmpty()) {
            return;
        }
        String type = mediaType == null ? "" : mediaType.toLowerCase(Locale.US);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_native_wa_media_viewer);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        ImageView imageView = dialog.findViewById(R.id.nativeWhatsappMediaImage);
        VideoView videoView = dialog.findViewById(R.id.nativeWhatsappMediaVideo);
        ImageButton closeButton = dialog.findViewById(R.id.nativeWhatsappMediaClose);
        ImageButton downloadButton = dialog.findViewById(R.id.nativeWhatsappMediaDownload);
        // The close button, image view and video view are used without null checks, so the layout
        // must provide them. Only the download button is optional.
        closeButton.setOnClickListener(v -> dialog.dismiss());

        // The name is computed once, so the video cache and a later download ask the client for
        // the same file name.
        String downloadName = buildDownloadName(type, fileName);
        if (downloadButton != null) {
            downloadButton.setOnClickListener(v -> downloadMedia(activity, client, url, downloadName));
        }

        if ("video".equals(type)) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            // The video is fetched into a local cache file off the UI thread and played from that
            // file. If caching throws, playback falls back to streaming the resolved URL.
            activity.runIo(() -> {
                try {
                    File cached = client.cacheMediaFile(url, downloadName);
                    activity.runOnUiThread(() -> {
                        videoView.setVideoURI(android.net.Uri.fromFile(cached));
                        videoView.setOnPreparedListener(mp -> videoView.start());
                        // start() is called right away and again from the prepared listener. In
                        // the fallback branch only the listener starts playback.
                        videoView.start();
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() -> {
                        videoView.setVideoURI(android.net.Uri.parse(resolved));
                        videoView.setOnPreparedListener(mp -> videoView.start());
                    });
                }
            });
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            NativeWhatsappMediaHelper.loadImage(activity, client, imageView, url);
        }

        // Stopping on dismiss keeps a video from playing on after the dialog closes. Errors are
        // ignored, for example in image dialogs where the video view never got a source.
        dialog.setOnDismissListener(d -> {
            try {
                videoView.stopPlayback();
            } catch (Exception ignored) {
            }
        });
        dialog.show();
    }

    private static String buildDownloadName(String type, String fileName) {
        // Only the last path segment is kept, splitting on either slash, so "a/b/report.pdf"
        // becomes "report.pdf". A result with no dot, or exactly "." or "..", is replaced by a
        // timestamped name whose extension follows the type. Image and unknown types get ".jpg".
        String clean = NativeWhatsappTextUtil.sanitize(fileName);
        int separator = Math.max(clean.lastIndexOf('/'), clean.lastIndexOf('\\'));
        if (separator >= 0) {
            clean = clean.substring(separator + 1).trim();
        }
        if (!clean.isEmpty() && clean.contains(".") && !".".equals(clean) && !"..".equals(clean)) {
            return clean;
        }
        switch (type) {
            case "video":
                return "whatsapp-video-" + System.currentTimeMillis() + ".mp4";
            case "audio":
                return "whatsapp-voice-" + System.currentTimeMillis() + ".m4a";
            case "document":
                return "whatsapp-doc-" + System.currentTimeMillis() + ".pdf";
            default:
                return "whatsapp-image-" + System.currentTimeMillis() + ".jpg";
        }
    }

    private static void downloadMedia(NativeWhatsappActivity activity, NativeWhatsappApiClient client, String url, String fileName) {
        activity.runIo(() -> {
            try {
                // The client's cached copy is reused as the source, so a video already played is
                // not fetched again.
                File cached = client.cacheMediaFile(url, fileName);
                saveToDownloads(activity, cached, fileName);
                activity.runOnUiThread(() -> Toast.makeText(activity, "Saved to Downloads", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                activity.runOnUiThread(() -> Toast.makeText(
                        activity,
                        e.getMessage() != null ? e.getMessage() : "Download failed",
                        Toast.LENGTH_SHORT
                ).show());
            }
        });
    }

    private static void saveToDownloads(NativeWhatsappActivity activity, File source, String fileName) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, guessMimeType(fileName));
            // The row is inserted as pending so other apps do not see a half-written file. It is
            // cleared below once the copy completes.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            android.net.Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            android.net.Uri uri = activity.getContentResolver().insert(collection, values);
            if (uri == null) {
                throw new IllegalStateException("Could not create download file.");
            }
            try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(uri);
                 java.io.FileInputStream in = new java.io.FileInputStream(source)) {
                if (out == null) {
                    throw new IllegalStateException("Could not open download stream.");
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // Clearing the values first makes the update change IS_PENDING alone.
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            activity.getContentResolver().update(uri, values, null, null);
            return;
        }

        // Below Android 10 the file is written straight into the public Downloads folder, which is
        // created if missing.
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
            throw new IllegalStateException("Downloads folder unavailable.");
        }
        File target = new File(downloadsDir, fileName);
        String dirPath = downloadsDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Comparing canonical paths rejects any name that would resolve outside Downloads, such as
        // "..", even though buildDownloadName already strips separators.
        if (!targetPath.startsWith(dirPath + File.separator)) {
            throw new IllegalStateException("Invalid download file name.");
        }
        try (java.io.FileInputStream in = new java.io.FileInputStream(source);
             java.io.FileOutputStream out = new java.io.FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static String guessMimeType(String fileName) {
        // The MIME type is chosen by extension alone. ".mov" is labelled video/mp4 and ".aac"
        // audio/mp4, and anything unrecognised, null included, becomes image/jpeg.
        String lower = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        if (lower.endsWith(".mp4") || lower.endsWith(".mov")) {
            return "video/mp4";
        }
        if (lower.endsWith(".m4a") || lower.endsWith(".aac")) {
            return "audio/mp4";
        }
        if (lower.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        return "image/jpeg";
    }
}
