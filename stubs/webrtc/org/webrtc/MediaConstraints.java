/*
 * Stand-in for the WebRTC Android library (not the real library): only the members the app uses,
 * so the call code compiles and runs on a JVM. It moves no audio.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
