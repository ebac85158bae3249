/*
 * Runs one audio-only call at a time between this device and a remote party, with a backend API
 * client carrying the SDP offer, the answer and call status, and WebRTC carrying the audio.
 * Outgoing calls go startOutgoing, permission check, local offer with fully gathered ICE
 * candidates, initiateCall, then polling until the remote answer and acceptance arrive. Incoming
 * calls go setPendingIncomingSignal and then acceptIncoming, which applies the remote offer and
 * sends back an answer. Blocking work runs as tasks on one single-thread executor, so those tasks
 * never overlap, while listener callbacks and the 1.2 s status poll timer go through a main-looper
 * Handler. The atomic flags released, endSignaled and callFlowActive decide whether polls,
 * connection marking and teardown still run, and finishSession or failSession ends every call path
 * by tearing down the peer and posting a final callback.
 */
package com.telsarix.crm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

final class NativeWhatsappCallSession {
    /**
     * Callbacks the session delivers, always posted to the main looper through mainHandler;
     * onEnded and onError are the two terminal outcomes, and onIncomingSignal fires both when an
     * incoming call is handed in and when a polled or pushed signal carries a new offer.
     */
    interface Listener {
        void onStatus(String status);
        void onIncomingSignal(NativeWhatsappApiClient.CallSignal signal);
        void onConnected();
        void onEnded(String reason);
        void onError(String message);
    }

    private static final String TAG = "NativeWaCall";

    private final Context appContext;
    private final NativeWhatsappApiClient apiClient;
    private final NativeVoiceCallAudioController audioController;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set once by release; after that polls stop, entry points fail through ensureNotReleased, and
     * the executor is shut down.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Set once the current call has ended or failed; finishSession's compare-and-set makes
     * teardown and onEnded happen once per call, and resetState or acceptIncoming clear it for the
     * next call.
     */
    private final AtomicBoolean endSignaled = new AtomicBoolean(false);
    /**
     * Guards startOutgoing against a second concurrent start; cleared by finishSession,
     * failSession and release.
     */
    private final AtomicBoolean callFlowActive = new AtomicBoolean(false);
    /**
     * Process-wide, so PeerConnectionFactory.initialize runs only on the first factory creation
     * across all sessions, while each session still builds its own factory.
     */
    private static final AtomicBoolean WEBRTC_INITIALIZED = new AtomicBoolean(false);

    private JavaAudioDeviceModule audioDeviceModule;
    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;
    private AudioSource localAudioSource;
    private AudioTrack localAudioTrack;
    /**
     * Created fresh in waitForIceGatheringComplete and counted down by the peer observer when
     * gathering reaches COMPLETE.
     */
    private CountDownLatch iceGatheringLatch;

    private long conversationId;
    private String contactName = "WhatsApp contact";
    private String contactPhone = "";
    private String mode = "voice";
    private String direction = "";
    private String callId = "";
    private boolean muted = false;
    /**
     * connected means the call was declared live and onConnected was posted; accepted means the
     * remote side accepted or the inbound call was accepted here; transportConnected follows ICE
     * and peer state; remoteAnswerApplied keeps an answer SDP from being applied twice.
     */
    private boolean connected = false;
    private boolean ringing = false;
    private boolean accepted = false;
    private boolean transportConnected = false;
    private boolean remoteAnswerApplied = false;
    /**
     * Offer signal waiting for the user to accept or reject; it is cleared on accept, reject,
     * reset, finish and failure.
     */
    private NativeWhatsappApiClient.CallSignal pendingIncomingSignal;

    /**
     * Delay between status polls once a call id exists; waitForRemoteAnswer sleeps the same 1200
     * ms between its own fetches.
     */
    private static final long ACTIVE_POLL_INTERVAL_MS = 1200L;

    /**
     * Status poll for the current call id, started by scheduleActivePoll; each run happens on the
     * main thread, fetches on the executor, and reposts itself from there.
     */
    private final Runnable activePollRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the chain when the session is gone or no call id is known, since the fetch
            // needs one.
            if (released.get() || endSignaled.get() || callId == null || callId.trim().isEmpty()) {
                return;
            }
            // The network fetch is moved off the main thread; with one executor thread it waits
            // behind any running task, such as the outbound answer wait loop.
            ioExecutor.execute(() -> {
                try {
                    NativeWhatsappApiClient.CallSignal signal = apiClient.fetchCallSignal(callId);
                    if (signal != null) {
                        processSignal(signal);
                    }
                } catch (Exception ignored) {
                }
                // The next poll is posted only after this fetch finishes, so the real spacing is
                // 1200 ms plus the fetch time; fetch errors are ignored and polling continues.
                if (!released.get() && !endSignaled.get() && callId != null && !callId.trim().isEmpty()) {
                    mainHandler.postDelayed(this, ACTIVE_POLL_INTERVAL_MS);
                }
            });
        }
    };

    /**
     * Keeps only the application context, which is what WebRTC initialization later receives.
     */
    NativeWhatsappCallSession(Context context, NativeWhatsappApiClient apiClient, NativeVoiceCallAudioController audioController, Listener listener) {
        this.appContext = context.getApplicationContext();
        this.apiClient = apiClient;
        this.audioController = audioController;
        this.listener = listener;
    }

    /**
     * Starts an outgoing voice call entirely on the executor; any exception, including a
     * permission refusal, an init failure or a timeout, ends in failSession and onError.
     */
    void startOutgoing(long conversationId, String contactName, String contactPhone) {
        ioExecutor.execute(() -> {
            // A second start while a call flow is active is only logged and dropped.
            if (!callFlowActive.compareAndSet(false, true)) {
                logState("startOutgoing.skip", "call flow already active");
                return;
            }
            try {
                ensureNotReleased();
                // Clears flags from any previous call before the new call's identity is stored.
                resetState();
                this.conversationId = conversationId;
                this.contactName = firstNonEmpty(contactName, "WhatsApp contact");
                this.contactPhone = firstNonEmpty(contactPhone, "");
                this.mode = "voice";
                this.direction = "outbound";
                logState("startOutgoing", "conversationId=" + conversationId + " phone=" + this.contactPhone);
                // A permission answer with ok true and canStartCall false stops the call with an
                // IllegalStateException, rethrown below so failSession reports it; any other error
                // from the permission fetch is only logged and the call goes on.
                try {
                    NativeWhatsappApiClient.CallPermissionStatus permission = apiClient.fetchCallPermissions(conversationId);
                    if (permission.ok && !permission.canStartCall) {
                        if (permission.canRequestPermission) {
                            throw new IllegalStateException("User ne call permission approve nahi ki hai. Pehle permission request bhejni hogi.");
                        }
                        throw new IllegalStateException(firstNonEmpty(permission.error, "Call permission not available."));
                    }
                } catch (IllegalStateException permissionGate) {
                    throw permissionGate;
                } catch (Exception permissionError) {
                    logState("permissionFetchSkipped", firstNonEmpty(permissionError.getMessage(), "continue to initiate"));
                }
                postStatus("Calling...");
                prepareAudioAndPeer();
                SessionDescription offer = createLocalOffer();
                // The offer already carries all gathered candidates; normalizing it again leaves
                // an already normalized SDP unchanged.
                NativeWhatsappApiClient.CallInitResponse initResponse = apiClient.initiateCall(
                        conversationId,
                        normalizeSdpForWebRtc(offer.description),
                        mode
                );
                // A null response, ok false, or a blank call id all fail the call; the response
                // error text is used when present.
                if (initResponse == null || !initResponse.ok || initResponse.callId == null || initResponse.callId.trim().isEmpty()) {
                    throw new IllegalStateException(firstNonEmpty(initResponse == null ? "" : initResponse.error, "Call could not start."));
                }
                // callId must be set before scheduleActivePoll, whose runnable stops at once on a
                // blank id.
                callId = initResponse.callId;
                logState("callInitiated", "callId=" + callId);
                scheduleActivePoll();
                // Blocks this executor thread for up to 45 s, polling every 1.2 s until the call
                // connects; a timeout or a terminal status throws into failSession.
                waitForRemoteAnswer(initResponse.callId, 45_000L);
            } catch (Exception e) {
                failSession(e);
            }
        });
    }

    /**
     * Runs on the caller's thread and copies the signal's identity into session state, marking the
     * call inbound and ringing; a null signal only clears the pending slot.
     */
    void setPendingIncomingSignal(NativeWhatsappApiClient.CallSignal signal) {
        this.pendingIncomingSignal = signal;
        if (signal != null) {
            conversationId = signal.conversationId;
            contactName = firstNonEmpty(signal.contactName, "WhatsApp contact");
            contactPhone = firstNonEmpty(signal.contactPhone, "");
            mode = firstNonEmpty(signal.mode, "voice");
            direction = "inbound";
            callId = firstNonEmpty(signal.callId, "");
            accepted = false;
            ringing = true;
            postIncoming(signal);
        }
    }

    /**
     * Answers the pending offer on the executor: prepares audio and peer, applies the remote
     * offer, creates a local answer, then sends that answer twice, first with action pre_accept
     * and then with accept. The inbound call is marked connected right after the accept request
     * returns, without waiting for ICE.
     */
    void acceptIncoming() {
        NativeWhatsappApiClient.CallSignal signal = pendingIncomingSignal;
        // Fails on the calling thread when nothing is pending, without queuing work.
        if (signal == null) {
            postError("Incoming call data not available.");
            return;
        }
        ioExecutor.execute(() -> {
            try {
                ensureNotReleased();
                // Clears any earlier end so markConnected and scheduleActivePoll are not skipped
                // for this call.
                endSignaled.set(false);
                postStatus("Connecting...");
                prepareAudioAndPeer();
                // The remote offer must be applied before createLocalAnswer, since WebRTC creates
                // an answer only against a remote offer.
                applyRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, normalizeSdpForWebRtc(signal.sdp)));
                SessionDescription answer = createLocalAnswer();
                NativeWhatsappApiClient.CallActionPayload preAccept = new NativeWhatsappApiClient.CallActionPayload();
                preAccept.callId = signal.callId;
                preAccept.action = "pre_accept";
                preAccept.sdp = normalizeSdpForWebRtc(answer.description);
                preAccept.sdpType = "answer";
                // If pre_accept throws, accept is never sent and the session fails.
                apiClient.performCallAction(conversationId, preAccept);
                NativeWhatsappApiClient.CallActionPayload accept = new NativeWhatsappApiClient.CallActionPayload();
                accept.callId = signal.callId;
                accept.action = "accept";
                accept.sdp = normalizeSdpForWebRtc(answer.description);
                accept.sdpType = "answer";
                apiClient.performCallAction(conversationId, accept);
                pendingIncomingSignal = null;
                accepted = true;
                // The incoming offer already set the remote description, so this stops later
                // answer SDPs in signals from being applied.
                remoteAnswerApplied = true;
                markConnected();
                scheduleActivePoll();
            } catch (Exception e) {
                failSession(e);
            }
        });
    }

    /**
     * Declines the pending call; the pending slot is cleared first on the caller's thread so a
     * later accept finds nothing.
     */
    void rejectIncoming() {
        NativeWhatsappApiClient.CallSignal signal = pendingIncomingSignal;
        pendingIncomingSignal = null;
        // Without a call id there is nothing to reject remotely, so the session only ends locally.
        if (signal == null || signal.callId == null || signal.callId.trim().isEmpty()) {
            finishSession("Call declined", false, false);
            return;
        }
        ioExecutor.execute(() -> {
            try {
                NativeWhatsappApiClient.CallActionPayload reject = new NativeWhatsappApiClient.CallActionPayload();
                reject.callId = signal.callId;
                reject.action = "reject";
                apiClient.performCallAction(signal.conversationId, reject);
            } catch (Exception ignored) {
            }
            // Runs whether or not the reject request succeeded; notifyRemote is false, so no
            // separate terminate action is sent.
            finishSession("Call declined", false, false);
        });
    }

    void endCallByUser() {
        // Runs on its own thread, since the executor may be blocked in the outbound answer wait;
        // the terminate action reports whether the call had reached connected.
        new Thread(() -> finishSession("Call ended", true, connected), "wa-call-hangup").start();
    }

    /**
     * Runs on the caller's thread; the local track is disabled while muted, and
     * prepareAudioAndPeer reuses the flag for a track built later in the same call.
     */
    void setMuted(boolean nextMuted) {
        muted = nextMuted;
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!muted);
        }
        if (audioDeviceModule != null) {
            audioDeviceModule.setMicrophoneMute(muted);
        }
    }

    boolean isMuted() {
        return muted;
    }

    void setSpeakerEnabled(boolean enabled) {
        ioExecutor.execute(() -> enforceSpeakerRoute(enabled));
    }

    /**
     * Entry for signals delivered from outside; processing is queued on the executor so it never
     * overlaps other executor tasks.
     */
    void handleSignal(NativeWhatsappApiClient.CallSignal signal) {
        if (signal == null) return;
        ioExecutor.execute(() -> processSignal(signal));
    }

    /**
     * Idempotent. Drops every pending main-thread callback, including queued listener posts and
     * poll timers, tears down WebRTC objects on the caller's thread, then interrupts the executor;
     * release itself posts no listener callback.
     */
    void release() {
        if (!released.compareAndSet(false, true)) return;
        callFlowActive.set(false);
        mainHandler.removeCallbacksAndMessages(null);
        cleanupPeer();
        ioExecutor.shutdownNow();
    }

    private void ensureNotReleased() {
        if (released.get()) {
            throw new IllegalStateException("Call session has been released.");
        }
    }

    /**
     * Clears per-call flags and the poll timer; identity fields such as conversationId are set by
     * the caller afterwards.
     */
    private void resetState() {
        mainHandler.removeCallbacks(activePollRunnable);
        endSignaled.set(false);
        connected = false;
        muted = false;
        ringing = false;
        accepted = false;
        transportConnected = false;
        remoteAnswerApplied = false;
        pendingIncomingSignal = null;
        callId = "";
    }

    /**
     * Builds only what is missing, in order audio controller, factory, peer connection, then one
     * local audio track added to the peer; calling it again reuses existing objects and only
     * re-applies mute state.
     */
    private void prepareAudioAndPeer() {
        audioController.prepare();
        ensurePeerConnectionFactory();
        ensurePeerConnection();
        if (localAudioTrack == null) {
            MediaConstraints audioConstraints = new MediaConstraints();
            localAudioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            localAudioTrack = peerConnectionFactory.createAudioTrack("GB_WA_AUDIO", localAudioSource);
            localAudioTrack.setEnabled(!muted);
            peerConnection.addTrack(localAudioTrack);
        }
        reapplyAudioRouteState();
    }

    /**
     * One factory per setup; cleanupPeer disposes it, so the next call builds a new one while
     * global initialization is never repeated.
     */
    private void ensurePeerConnectionFactory() {
        if (peerConnectionFactory != null) return;
        if (WEBRTC_INITIALIZED.compareAndSet(false, true)) {
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appContext)
                            .createInitializationOptions()
            );
        }
        audioDeviceModule = null;
        peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    /**
     * Pushes the current mute flag to the track and, when an audio device module exists, the
     * preferred input and microphone mute as well; called after setup and every route change.
     */
    private void reapplyAudioRouteState() {
        if (audioDeviceModule != null) {
            audioController.applyPreferredInputDevice(audioDeviceModule);
            audioDeviceModule.setMicrophoneMute(muted);
        }
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!muted);
        }
    }

    /**
     * Creates the peer connection once per setup with two public STUN servers, a single bundled
     * transport and required RTCP multiplexing.
     */
    private void ensurePeerConnection() {
        if (peerConnection != null) return;

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer());

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;

        // Observer callbacks arrive on WebRTC's own threads, not the executor; only connection
        // state and gathering completion are acted on, and candidates are never sent one by one
        // because the whole SDP is sent after gathering.
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                // The ICE state here and the peer state below feed the same logic; either reaching
                // connected sets transportConnected, but maybeMarkConnected is tried only when the
                // call was accepted or is inbound.
                if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED
                        || iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
                    transportConnected = true;
                    if (accepted || "inbound".equals(direction)) {
                        maybeMarkConnected();
                    }
                } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED
                        && shouldTreatTransportFailureAsCallEnd()) {
                    // An ICE failure ends the call only after it has progressed (see
                    // shouldTreatTransportFailureAsCallEnd); an earlier failure is left to the
                    // answer wait. Teardown runs on the executor, never on WebRTC's thread.
                    ioExecutor.execute(() -> finishSession("Call failed", false, connected));
                }
            }

            @Override
            public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState newState) {
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                    transportConnected = true;
                    if (accepted || "inbound".equals(direction)) {
                        maybeMarkConnected();
                    }
                } else if (newState == PeerConnection.PeerConnectionState.FAILED
                        && shouldTreatTransportFailureAsCallEnd()) {
                    ioExecutor.execute(() -> finishSession("Call failed", false, connected));
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
                // Wakes the thread blocked in waitForIceGatheringComplete.
                if (newState == PeerConnection.IceGatheringState.COMPLETE && iceGatheringLatch != null) {
                    iceGatheringLatch.countDown();
                }
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
            }

            @Override
            public void onRenegotiationNeeded() {
            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
            }

            @Override
            public void onTrack(RtpTransceiver transceiver) {
            }
        });
        // createPeerConnection can return null instead of throwing, so this turns that case into
        // the message shown to the user.
        if (peerConnection == null) {
            throw new IllegalStateException("Audio engine could not start.");
        }
    }

    /**
     * Audio-only offer: asks to receive audio and not video.
     */
    private SessionDescription createLocalOffer() throws Exception {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        return createAndSetLocalDescription("offer", constraints);
    }

    /**
     * Same audio-only constraints as the offer, used on the inbound path after the remote offer is
     * applied.
     */
    private SessionDescription createLocalAnswer() throws Exception {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        return createAndSetLocalDescription("answer", constraints);
    }

    /**
     * Turns WebRTC's callback API into a blocking call: create the offer or answer, set it as
     * local description inside the create callback, and wait on a latch up to 20 s for either step
     * to succeed or fail. It then waits for ICE gathering so the returned SDP carries candidates,
     * and returns it normalized.
     */
    private SessionDescription createAndSetLocalDescription(String type, MediaConstraints constraints) throws Exception {
        CountDownLatch createLatch = new CountDownLatch(1);
        AtomicReference<SessionDescription> descriptionRef = new AtomicReference<>();
        AtomicReference<String> errorRef = new AtomicReference<>();

        SdpObserver sdpObserver = new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                // The peer may have been torn down on another thread between the create request
                // and this callback.
                if (peerConnection == null) {
                    errorRef.set("Peer connection not available.");
                    createLatch.countDown();
                    return;
                }
                peerConnection.setLocalDescription(new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        descriptionRef.set(sessionDescription);
                        createLatch.countDown();
                    }

                    @Override
                    public void onSetFailure(String error) {
                        errorRef.set(firstNonEmpty(error, "Could not set local description."));
                        createLatch.countDown();
                    }
                }, sessionDescription);
            }

            @Override
            public void onCreateFailure(String error) {
                errorRef.set(firstNonEmpty(error, "Could not create local description."));
                createLatch.countDown();
            }
        };

        // Any type other than answer produces an offer.
        if ("answer".equals(type)) {
            peerConnection.createAnswer(sdpObserver, constraints);
        } else {
            peerConnection.createOffer(sdpObserver, constraints);
        }

        // await returns false on timeout; a failure message set by either callback is rethrown
        // just below.
        if (!createLatch.await(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Local call setup timed out.");
        }
        if (errorRef.get() != null && !errorRef.get().trim().isEmpty()) {
            throw new IllegalStateException(errorRef.get());
        }

        waitForIceGatheringComplete();
        // Prefers the description read back after gathering, which includes the gathered
        // candidates; the one from the create callback is the fallback when that read is empty.
        SessionDescription finalDescription = peerConnection != null ? peerConnection.getLocalDescription() : null;
        if (finalDescription == null || finalDescription.description == null || finalDescription.description.trim().isEmpty()) {
            finalDescription = descriptionRef.get();
        }
        if (finalDescription == null || finalDescription.description == null || finalDescription.description.trim().isEmpty()) {
            throw new IllegalStateException("Local audio offer could not be generated.");
        }
        return new SessionDescription(finalDescription.type, normalizeSdpForWebRtc(finalDescription.description));
    }

    /**
     * Blocking wrapper around setRemoteDescription with the same 20 s latch pattern; a failure or
     * timeout throws IllegalStateException with a user-facing message.
     */
    private void applyRemoteDescription(SessionDescription remoteDescription) throws Exception {
        if (peerConnection == null) {
            throw new IllegalStateException("Peer connection not available.");
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> errorRef = new AtomicReference<>();
        peerConnection.setRemoteDescription(new SimpleSdpObserver() {
            @Override
            public void onSetSuccess() {
                latch.countDown();
            }

            @Override
            public void onSetFailure(String error) {
                errorRef.set(firstNonEmpty(error, "Could not connect remote audio."));
                latch.countDown();
            }
        }, remoteDescription);
        if (!latch.await(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Remote audio connect timed out.");
        }
        if (errorRef.get() != null && !errorRef.get().trim().isEmpty()) {
            throw new IllegalStateException(errorRef.get());
        }
    }

    /**
     * Returns at once if gathering is already complete; otherwise waits up to 12 s, and a timeout
     * fails the setup rather than sending an SDP without candidates.
     */
    private void waitForIceGatheringComplete() throws Exception {
        if (peerConnection == null) return;
        // The latch exists before the state is read, so a completion in between still counts down.
        iceGatheringLatch = new CountDownLatch(1);
        if (peerConnection.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
            return;
        }
        if (!iceGatheringLatch.await(12, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Network candidates could not be gathered.");
        }
    }

    /**
     * Blocking outbound loop on the executor thread. Each pass fetches the call's signal and lets
     * handleOutboundProgressSignal apply it; the loop returns once that reports connected, and
     * exits without error if the session is released or ended.
     */
    private void waitForRemoteAnswer(String callId, long timeoutMs) throws Exception {
        long startedAt = System.currentTimeMillis();
        while (!released.get() && !endSignaled.get()) {
            NativeWhatsappApiClient.CallSignal signal = apiClient.fetchCallSignal(callId);
            if (signal != null) {
                if (handleOutboundProgressSignal(signal)) {
                    return;
                }
            }
            // The timeout is checked after each fetch, so a signal that connects the call on the
            // last pass still wins; with 45,000 ms and 1,200 ms sleeps this is roughly 38 passes
            // when fetches take no time.
            if (System.currentTimeMillis() - startedAt > timeoutMs) {
                throw new IllegalStateException("Customer ne abhi call answer nahi ki.");
            }
            Thread.sleep(ACTIVE_POLL_INTERVAL_MS);
        }
    }

    /**
     * Applies one signal to an outbound call in order: the remote answer SDP if new, a terminal
     * check that throws, the ringing or accepted status, then an attempt to mark connected.
     * Returns true when the call is connected, which ends waitForRemoteAnswer.
     */
    private boolean handleOutboundProgressSignal(NativeWhatsappApiClient.CallSignal signal) throws Exception {
        if (signal == null) return connected;

        boolean sdpApplied = false;
        // An answer SDP may come in several signals; remoteAnswerApplied makes only the first one
        // count.
        if (hasRemoteAnswer(signal) && !remoteAnswerApplied) {
            applyRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, normalizeSdpForWebRtc(signal.sdp)));
            remoteAnswerApplied = true;
            sdpApplied = true;
            logState("remoteAnswerApplied", "event=" + signal.event + " status=" + signal.status);
        }

        // Checked after the answer so a terminal signal always ends the call; the exception
        // carries the user message from messageFromSignal.
        if (signal.isTerminal()) {
            throw new IllegalStateException(messageFromSignal(signal));
        }

        applySignaledCallStatus(signal, sdpApplied);
        // May read stats for up to 1.2 s when the call is accepted and answered but ICE has not
        // reported connected.
        if (maybeMarkConnected()) {
            scheduleActivePoll();
            return true;
        }
        return connected;
    }

    /**
     * Maps a signal's status to the user-visible status text and the accepted and ringing flags;
     * it never marks the call connected itself.
     */
    private void applySignaledCallStatus(NativeWhatsappApiClient.CallSignal signal, boolean sdpApplied) {
        String status = normalizedSignalStatus(signal);
        logState("signal.status", "event=" + signal.event + " status=" + status);
        // Ringing is shown only before acceptance or connection, so a late RINGING cannot replace
        // a later status.
        if ("RINGING".equals(status) && !accepted && !connected) {
            ringing = true;
            postStatus("Ringing...");
            return;
        }
        if ("ACCEPTED".equals(status)) {
            accepted = true;
            if (!connected) {
                postStatus("Connecting...");
            }
            return;
        }
        // Other statuses change the label only when this signal just applied the answer; e.g.
        // status PENDING with ringing seen earlier shows Ringing..., otherwise Connecting....
        if (sdpApplied && !connected && !accepted) {
            postStatus(ringing || "RINGING".equals(status) ? "Ringing..." : "Connecting...");
        }
    }

    /**
     * True only for non-blank SDP whose type is answer in any letter case; an offer-typed SDP
     * never counts.
     */
    private boolean hasRemoteAnswer(NativeWhatsappApiClient.CallSignal signal) {
        return signal != null
                && signal.sdp != null
                && !signal.sdp.trim().isEmpty()
                && "answer".equalsIgnoreCase(signal.sdpType);
    }

    private String normalizedSignalStatus(NativeWhatsappApiClient.CallSignal signal) {
        // e.g. " ringing " gives "RINGING", and a null signal or status gives an empty string.
        return signal == null || signal.status == null ? "" : signal.status.trim().toUpperCase(Locale.US);
    }

    /**
     * Removes any pending run before posting, so repeated calls leave a single pending timer; does
     * nothing after end or release.
     */
    private void scheduleActivePoll() {
        mainHandler.removeCallbacks(activePollRunnable);
        if (released.get() || endSignaled.get()) return;
        mainHandler.postDelayed(activePollRunnable, ACTIVE_POLL_INTERVAL_MS);
    }

    /**
     * Handles a polled or pushed signal on the executor, routing it as a new incoming offer, an
     * outbound progress update or an inbound progress update.
     */
    private void processSignal(NativeWhatsappApiClient.CallSignal signal) {
        if (signal == null || released.get()) return;

        // A connect event carrying an offer, with direction USER_INITIATED or no direction, is
        // treated as a new incoming call and is checked before the call-id filter, so it is
        // recognized even while callId is blank or different.
        if ("connect".equalsIgnoreCase(signal.event)
                && "USER_INITIATED".equalsIgnoreCase(firstNonEmpty(signal.direction, "USER_INITIATED"))
                && "offer".equalsIgnoreCase(signal.sdpType)
                && signal.sdp != null
                && !signal.sdp.trim().isEmpty()) {
            pendingIncomingSignal = signal;
            postIncoming(signal);
            return;
        }

        // Every other signal must match the current call id after trimming; signals for other
        // calls are dropped.
        if (!firstNonEmpty(signal.callId, "").equals(firstNonEmpty(callId, ""))) {
            return;
        }

        // Outbound calls share the wait loop's handling; an IllegalStateException, from a terminal
        // status or an SDP error, ends the call with that message through finishSession instead of
        // reporting an error.
        if ("outbound".equals(direction)) {
            try {
                handleOutboundProgressSignal(signal);
            } catch (Exception e) {
                if (e instanceof IllegalStateException) {
                    finishSession(e.getMessage(), false, connected);
                } else {
                    failSession(e);
                }
            }
            return;
        }

        // Inbound path mirrors handleOutboundProgressSignal, but ends through finishSession on a
        // terminal status and through failSession on an SDP error.
        boolean sdpApplied = false;
        if (hasRemoteAnswer(signal) && !remoteAnswerApplied) {
            try {
                applyRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, normalizeSdpForWebRtc(signal.sdp)));
                remoteAnswerApplied = true;
                sdpApplied = true;
                logState("remoteAnswerApplied.push", "event=" + signal.event + " status=" + signal.status);
            } catch (Exception e) {
                failSession(e);
                return;
            }
        }

        if (signal.isTerminal()) {
            finishSession(messageFromSignal(signal), false, connected);
            return;
        }

        applySignaledCallStatus(signal, sdpApplied);
        if (maybeMarkConnected()) {
            scheduleActivePoll();
        }
    }

    /**
     * Until the call is accepted, answered, connected or inbound, a transport failure is ignored,
     * leaving the outbound wait to time out or see a terminal status.
     */
    private boolean shouldTreatTransportFailureAsCallEnd() {
        return connected || accepted || remoteAnswerApplied || "inbound".equals(direction);
    }

    /**
     * Decides whether the call is live. Inbound calls connect at once; outbound calls need
     * accepted, an applied remote answer, and either ICE connected or received audio packets.
     * Returns the connected state, so an already connected call returns true.
     */
    private boolean maybeMarkConnected() {
        if (connected || released.get() || endSignaled.get()) {
            logState("maybeMarkConnected.skip", "already ended/connected");
            return connected;
        }
        if ("inbound".equals(direction)) {
            logState("maybeMarkConnected.inbound", "connecting inbound immediately");
            markConnected();
            return true;
        }
        if ("outbound".equals(direction) && accepted) {
            if (!remoteAnswerApplied) {
                logState("maybeMarkConnected.waitAnswer", "customer accepted but answer SDP pending");
                return false;
            }
            if (transportConnected || hasRemoteAudioFlow()) {
                markConnected();
                return true;
            }
            logState("maybeMarkConnected.waitMedia", "accepted=true waiting for media path");
            return false;
        }
        logState("maybeMarkConnected.wait",
                "direction=" + direction + " accepted=" + accepted + " remoteAnswerApplied=" + remoteAnswerApplied + " transportConnected=" + transportConnected);
        return false;
    }

    /**
     * Asks WebRTC for stats and waits up to 1.2 s; true only if some inbound-rtp audio entry has
     * received packets or bytes. Stats arriving late give false, and the next signal tries again.
     */
    private boolean hasRemoteAudioFlow() {
        if (peerConnection == null) return false;
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean flowing = new AtomicBoolean(false);
        peerConnection.getStats(new RTCStatsCollectorCallback() {
            @Override
            public void onStatsDelivered(RTCStatsReport report) {
                try {
                    for (RTCStats stats : report.getStatsMap().values()) {
                        if (stats == null || !"inbound-rtp".equalsIgnoreCase(stats.getType())) {
                            continue;
                        }
                        Map<String, Object> members = stats.getMembers();
                        // kind is read first, with mediaType as a fallback key for the same value.
                        String kind = stringMember(members, "kind");
                        if (kind.isEmpty()) {
                            kind = stringMember(members, "mediaType");
                        }
                        if (!"audio".equalsIgnoreCase(kind)) {
                            continue;
                        }
                        double packetsReceived = numberMember(members, "packetsReceived");
                        double bytesReceived = numberMember(members, "bytesReceived");
                        if (packetsReceived > 0.0d || bytesReceived > 0.0d) {
                            flowing.set(true);
                            return;
                        }
                    }
                } finally {
                    // The finally also runs on the early return above, so the waiting thread is
                    // released whenever stats are delivered.
                    latch.countDown();
                }
            }
        });
        try {
            latch.await(1200L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, as set when release shuts the executor down, and
            // reports no flow.
            Thread.currentThread().interrupt();
            return false;
        }
        return flowing.get();
    }

    private String stringMember(Map<String, Object> members, String key) {
        Object value = members.get(key);
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Accepts numbers or numeric strings; e.g. 42L gives 42.0, " 7 " gives 7.0, and a missing or
     * unparsable value gives 0.
     */
    private double numberMember(Map<String, Object> members, String key) {
        Object value = members.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null) {
            return 0d;
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return 0d;
        }
    }

    /**
     * Last gate shared by both directions, where outbound calls must already be accepted. It sets
     * connected, re-applies the speaker route the controller currently holds, and posts
     * onConnected once per call.
     */
    private void markConnected() {
        if (connected || released.get() || endSignaled.get()) return;
        if ("outbound".equals(direction) && !accepted) {
            logState("markConnected.blocked", "outbound accepted=false");
            return;
        }
        connected = true;
        accepted = true;
        logState("markConnected.success", "timer should start now");
        enforceSpeakerRoute(audioController.isSpeakerEnabled());
        postConnected();
    }

    /**
     * Debug line that snapshots all call flags with each stage name; blank values print as -.
     */
    private void logState(String stage, String detail) {
        Log.d(TAG, stage
                + " | callId=" + firstNonEmpty(callId, "-")
                + " direction=" + firstNonEmpty(direction, "-")
                + " accepted=" + accepted
                + " ringing=" + ringing
                + " remoteAnswerApplied=" + remoteAnswerApplied
                + " transportConnected=" + transportConnected
                + " connected=" + connected
                + " | " + firstNonEmpty(detail, ""));
    }

    /**
     * Ends a call once: the endSignaled compare-and-set makes repeat calls return at once.
     * conversationId and callId are copied before teardown; a terminate action is sent only when
     * asked and both ids are usable, and its failure is ignored so onEnded is still posted.
     */
    private void finishSession(String statusMessage, boolean notifyRemote, boolean wasConnected) {
        if (!endSignaled.compareAndSet(false, true)) return;
        callFlowActive.set(false);
        mainHandler.removeCallbacks(activePollRunnable);
        long callConversationId = conversationId;
        String currentCallId = callId;
        cleanupPeer();
        if (notifyRemote) {
            sendTerminate(callConversationId, currentCallId, wasConnected);
        }
        callId = "";
        pendingIncomingSignal = null;
        postEnded(firstNonEmpty(statusMessage, "Call ended"));
    }

    /**
     * Sends the terminate action when both ids are usable; its failure is ignored.
     */
    private void sendTerminate(long callConversationId, String currentCallId, boolean wasConnected) {
        if (callConversationId <= 0 || currentCallId == null || currentCallId.trim().isEmpty()) return;
        try {
            NativeWhatsappApiClient.CallActionPayload terminate = new NativeWhatsappApiClient.CallActionPayload();
            terminate.callId = currentCallId;
            terminate.action = "terminate";
            terminate.wasConnected = wasConnected;
            apiClient.performCallAction(callConversationId, terminate);
        } catch (Exception ignored) {
        }
    }

    /**
     * Error path: tears down, terminates a call that already has an id, clears call identity and
     * flags, marks the call ended so a later finishSession does nothing, and posts onError. Only
     * IllegalStateException messages reach the user; other exceptions get a generic message while
     * the full exception is logged.
     */
    private void failSession(Exception e) {
        String message = e instanceof IllegalStateException ? e.getMessage() : "Audio call could not start.";
        Log.e(TAG, "failSession: " + firstNonEmpty(message, "Audio call could not start."), e);
        cleanupPeer();
        mainHandler.removeCallbacks(activePollRunnable);
        // A call that already has an id is terminated, so the other side stops ringing.
        sendTerminate(conversationId, callId, connected);
        callId = "";
        pendingIncomingSignal = null;
        connected = false;
        remoteAnswerApplied = false;
        endSignaled.set(true);
        callFlowActive.set(false);
        postError(firstNonEmpty(message, "Audio call could not start."));
    }

    /**
     * Releases in order the audio controller, peer connection (closed, then disposed), local
     * track, source, factory and device module, nulling each so a later prepareAudioAndPeer
     * rebuilds them; a second call only resets the audio controller again.
     */
    private void cleanupPeer() {
        audioController.reset();
        if (peerConnection != null) {
            try {
                peerConnection.close();
            } catch (Exception ignored) {
            }
            peerConnection.dispose();
            peerConnection = null;
        }
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(false);
            localAudioTrack.dispose();
            localAudioTrack = null;
        }
        if (localAudioSource != null) {
            localAudioSource.dispose();
            localAudioSource = null;
        }
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
        if (audioDeviceModule != null) {
            audioDeviceModule.release();
            audioDeviceModule = null;
        }
    }

    private void postStatus(String status) {
        // All listener calls go through the main looper, so listeners run on the UI thread
        // whichever thread changed or ended the call.
        mainHandler.post(() -> listener.onStatus(status));
    }

    private void postIncoming(NativeWhatsappApiClient.CallSignal signal) {
        mainHandler.post(() -> listener.onIncomingSignal(signal));
    }

    private void postConnected() {
        mainHandler.post(listener::onConnected);
    }

    private void postEnded(String status) {
        mainHandler.post(() -> listener.onEnded(status));
    }

    private void postError(String error) {
        mainHandler.post(() -> listener.onError(error));
    }

    /**
     * Returns the first argument that is neither null nor blank, trimmed; e.g. (null, "  ", " x ")
     * gives "x", and all-blank input gives an empty string.
     */
    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Maps terminal statuses to user text in any letter case; e.g. " rejected " gives Call
     * declined, and any status not listed gives Call ended.
     */
    private String messageFromSignal(NativeWhatsappApiClient.CallSignal signal) {
        String status = signal.status == null ? "" : signal.status.trim().toUpperCase(Locale.US);
        if ("REJECTED".equals(status)) return "Call declined";
        if ("FAILED".equals(status)) return "Call failed";
        if ("CANCELLED".equals(status)) return "Call cancelled";
        return "Call ended";
    }

    /**
     * Turns SDP from the backend or from WebRTC into CRLF-terminated lines: escape sequences
     * written out as text and bare CR or LF become line breaks, trailing spaces are cut and blank
     * lines dropped; null or empty input gives an empty string.
     */
    private String normalizeSdpForWebRtc(String rawSdp) {
        String sdp = rawSdp == null ? "" : rawSdp;
        sdp = sdp.replace("\\r\\n", "\n").replace("\\n", "\n").replace("\\r", "\n");
        sdp = sdp.replace("\r\n", "\n").replace("\r", "\n").trim();
        if (sdp.isEmpty()) return "";

        StringBuilder out = new StringBuilder();
        for (String line : sdp.split("\n")) {
            String normalizedLine = line == null ? "" : line.replaceAll("\\s+$", "");
            if (normalizedLine.isEmpty()) continue;
            // Fingerprint lines whose hash name is written sha-384, sha-512 or their upper-case
            // forms are removed, leaving SHA-256 ones.
            if (normalizedLine.matches("^a=fingerprint:(sha-384|sha-512|SHA-384|SHA-512)\\s.*$")) {
                continue;
            }
            // e.g. "a=fingerprint:sha-256 ab:cd:ef" becomes "a=fingerprint:SHA-256 ab:cd:ef", and
            // the next step upper-cases the value to "AB:CD:EF".
            String fingerprintSafe = normalizedLine.replaceAll("a=fingerprint:(sha-256|SHA-256)\\s+([A-Fa-f0-9:]+)", "a=fingerprint:SHA-256 $2");
            if (fingerprintSafe.toUpperCase(Locale.US).startsWith("A=FINGERPRINT:SHA-256 ")) {
                fingerprintSafe = "a=fingerprint:SHA-256 " + fingerprintSafe.substring(fingerprintSafe.indexOf(' ') + 1).toUpperCase(Locale.US);
            }
            // Every line, including the last, ends in CRLF; running the method on its own output
            // returns the same text.
            out.append(fingerprintSafe).append("\r\n");
        }
        return out.toString();
    }

    /**
     * Sets the speaker route now and again after 250 ms and 900 ms, each repeat queued through the
     * executor; repeats are skipped once the call has ended or the session is released.
     */
    private void enforceSpeakerRoute(boolean enabled) {
        audioController.setSpeakerEnabled(enabled);
        reapplyAudioRouteState();
        mainHandler.postDelayed(() -> {
            if (released.get() || endSignaled.get()) return;
            ioExecutor.execute(() -> {
                audioController.setSpeakerEnabled(enabled);
                reapplyAudioRouteState();
            });
        }, 250L);
        mainHandler.postDelayed(() -> {
            if (released.get() || endSignaled.get()) return;
            ioExecutor.execute(() -> {
                audioController.setSpeakerEnabled(enabled);
                reapplyAudioRouteState();
            });
        }, 900L);
    }

    /**
     * No-op base so each caller overrides only the callbacks it waits on.
     */
    private abstract static class SimpleSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }
}
