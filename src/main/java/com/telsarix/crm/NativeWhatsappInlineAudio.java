/*
 * Plays one voice message at a time inline, toggled from a button. The file is cached through the
 * API client on the activity's IO runner, and playback falls back to streaming the resolved URL if
 * caching throws. The player and its button are held statically, so a tap on any button stops the
 * previous playback and resets that button to the play icon. Completion, errors and toggling all
 * end playback through stop.
 */
package com.telsarix.crm;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;

final class NativeWhatsappInlineAudio {
    /**
     * Shared across all buttons; startPlayer sets these, and stop releases the player and clears
     * both.
     */
    private static MediaPlayer activePlayer;
    private static ImageButton activeButton;

    private NativeWhatsappInlineAudio() {
    }

    static void toggle(
            NativeWhatsappActivity activity,
            NativeWhatsappApiClient apiClient,
            ImageButton button,
            String path,
            String fileName) {
        String url = NativeWhatsappMediaHelper.resolveMediaUrl(apiClient, path);
        // A path that resolves to an empty URL makes the tap do nothing.
        if (url.isEmpty()) {
            return;
        }
        // Tapping the button that is currently playing only stops it.
        if (activePlayer != null && button == activeButton) {
            stop();
            return;
        }
        stop();
        // The button stays disabled until the file loads or fails, so a second tap cannot queue
        // another load for it.
        button.setEnabled(false);
        activity.runIo(
                () -> {
                    try {
                        File file = apiClient.cacheMediaFile(path, fileName);
                        activity.runOnUiThread(
                                () -> {
                                    button.setEnabled(true);
                                    startPlayer(activity, button, Uri.fromFile(file));
                                });
                    } catch (Exception e) {
                        activity.runOnUiThread(
                                () -> {
                                    // When caching throws, playback streams directly from the
                                    // resolved URL instead.
                                    button.setEnabled(true);
                                    startPlayer(activity, button, Uri.parse(url));
                                });
                    }
                });
    }

    private static void startPlayer(NativeWhatsappActivity activity, ImageButton button, Uri dataUri) {
        // A player started by an earlier tap whose file loaded first is stopped and released.
        stop();
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            player.setDataSource(activity, dataUri);
            // Playback begins once asynchronous preparation finishes; completion or an error goes
            // through stop, which releases the player and resets the icon.
            player.setOnPreparedListener(mp -> mp.start());
            player.setOnCompletionListener(mp -> stop());
            player.setOnErrorListener((mp, what, extra) -> {
                stop();
                return true;
            });
            player.prepareAsync();
            // The player is recorded before preparation finishes, so a stop during preparation
            // still releases it.
            activePlayer = player;
            activeButton = button;
            button.setImageResource(android.R.drawable.ic_media_pause);
        } catch (Exception e) {
            // The partly set-up player was never stored in activePlayer, so it is released here;
            // stop then only resets any earlier state.
            if (player != null) {
                player.release();
            }
            stop();
            Toast.makeText(activity, "Could not play voice message.", Toast.LENGTH_SHORT).show();
        }
    }

    static void stop() {
        // The player is stopped and released in separate try blocks, so a failed stop still
        // releases it.
        if (activePlayer != null) {
            try {
                activePlayer.stop();
            } catch (Exception ignore) {
            }
            try {
                activePlayer.release();
            } catch (Exception ignore) {
            }
            activePlayer = null;
        }
        if (activeButton != null) {
            activeButton.setImageResource(android.R.drawable.ic_media_play);
            activeButton = null;
        }
    }
}
