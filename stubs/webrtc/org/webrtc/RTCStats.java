/*
 * Stand-in for the WebRTC Android library (not the real library): only the members the app uses,
 * so the call code compiles and runs on a JVM. It moves no audio.
 */
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final String type;
    private final Map<String, Object> members;

    RTCStats(String type, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
