/*
 * Stand-in for the WebRTC Android library (not the real library): only the members the app uses,
 * so the call code compiles and runs on a JVM. It moves no audio. Offers and answers are SDP text
 * for one audio section; setting a local description gathers one host candidate at once; the set
 * that completes both descriptions first reports the connection connected, and from then on the
 * stats show inbound audio.
 * Observer and SDP callbacks arrive on one signaling thread, as in the real library.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum BundlePolicy { BALANCED, MAXBUNDLE }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public static class IceServer {
        private final String uri;

        private IceServer(String uri) {
            this.uri = uri;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;

            private Builder(String uri) {
                this.uri = uri;
            }

            public IceServer createIceServer() {
                return new IceServer(uri);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    /** The one signaling thread of the stand-in; a daemon so it never keeps a JVM alive. */
    private static final ExecutorService SIGNALING_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "webrtc-signaling-standin");
        thread.setDaemon(true);
        return thread;
    });
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Observer observer;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean closed;
    private volatile long connectedAtMs;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * The body is empty in this stub, so the track is neither kept nor negotiated and no RtpSender
     * is returned, unlike the library's addTrack.
     */
    public void addTrack(AudioTrack track) {
    }

    /**
     * The constraints are ignored in this stub, as they are in createAnswer, whereas the library
     * applies them to the description it creates.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING_THREAD.execute(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp("actpass")));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING_THREAD.execute(() -> {
            if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp("active")));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING_THREAD.execute(() -> {
            SignalingState next = nextState(true, sdp);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set local " + typeName(sdp) + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            changeSignaling(next);
            // Gathering runs at once: one host candidate, then COMPLETE, before the set succeeds.
            iceGatheringState = IceGatheringState.GATHERING;
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // Unlike the library, which gathers asynchronously and reports each candidate through
            // onIceCandidate, this stub writes one loopback host candidate straight into the local
            // description and never calls onIceCandidate.
            int port = 49152 + RANDOM.nextInt(16000);
            localDescription = new SessionDescription(sdp.type, sdp.description.trim()
                    + "\r\na=candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"
                    + "\r\na=end-of-candidates\r\n");
            iceGatheringState = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            maybeConnect();
            sdpObserver.onSetSuccess();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING_THREAD.execute(() -> {
            // These two text checks are all that stand in for the library's SDP parser, so much
            // malformed SDP that the library would reject is accepted here.
            if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0") || !sdp.description.contains("m=audio")) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription.");
                return;
            }
            SignalingState next = nextState(false, sdp);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set remote " + typeName(sdp) + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            changeSignaling(next);
            remoteDescription = sdp;
            maybeConnect();
            sdpObserver.onSetSuccess();
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    /** Inbound audio shows packets once connected, about one per 20 ms since then. */
    public void getStats(RTCStatsCollectorCallback callback) {
        SIGNALING_THREAD.execute(() -> {
            // The counts come from elapsed time, not from received packets as in the library; for
            // example, 100 ms after connecting this gives 1 + 100/20 = 6 packets and 6 * 80 = 480
            // bytes.
            long packets = connectionState == PeerConnectionState.CONNECTED
                    ? 1 + (System.currentTimeMillis() - connectedAtMs) / 20 : 0;
            Map<String, Object> members = new HashMap<>();
            members.put("kind", "audio");
            members.put("packetsReceived", packets);
            members.put("bytesReceived", packets * 80);
            Map<String, RTCStats> stats = new HashMap<>();
            stats.put("IT01A1", new RTCStats("inbound-rtp", members));
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    public void close() {
        closed = true;
        signalingState = SignalingState.CLOSED;
        connectionState = PeerConnectionState.CLOSED;
    }

    public void dispose() {
        close();
    }

    /** An offer is taken in STABLE; an answer only against an offer from the other side. */
    private SignalingState nextState(boolean local, SessionDescription sdp) {
        if (closed || sdp == null) return null;
        if (sdp.type == SessionDescription.Type.OFFER) {
            if (signalingState != SignalingState.STABLE) return null;
            return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        }
        // A PRANSWER also takes this branch and goes to STABLE, because this stub's SignalingState
        // lacks the library's HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER states.
        SignalingState expected = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        return signalingState == expected ? SignalingState.STABLE : null;
    }

    private void changeSignaling(SignalingState next) {
        signalingState = next;
        observer.onSignalingChange(next);
    }

    /**
     * Reports the connection as connected once both descriptions are set, with no connectivity
     * checks and no remote candidates, unlike the library, where ICE checks must succeed first.
     */
    private void maybeConnect() {
        if (closed || localDescription == null || remoteDescription == null
                || connectionState == PeerConnectionState.CONNECTED) {
            return;
        }
        connectedAtMs = System.currentTimeMillis();
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        connectionState = PeerConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    private static String typeName(SessionDescription sdp) {
        return sdp == null ? "null" : sdp.type.name().toLowerCase(Locale.US);
    }

    private static String buildSdp(String setup) {
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format(Locale.US, "%02X", RANDOM.nextInt(256)));
        }
        return "v=0\r\n"
                + "o=- " + Math.abs(RANDOM.nextLong()) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + randomToken(4) + "\r\n"
                + "a=ice-pwd:" + randomToken(24) + "\r\n"
                + "a=fingerprint:sha-256 " + fingerprint + "\r\n"
                + "a=setup:" + setup + "\r\n"
                + "a=mid:0\r\n"
                + "a=sendrecv\r\n"
                + "a=rtcp-mux\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n";
    }

    private static String randomToken(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return out.toString();
    }
}
