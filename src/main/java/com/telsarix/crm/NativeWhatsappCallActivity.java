/*
 * Drives a full-screen WhatsApp audio call screen through incoming, outgoing, live and ended
 * states. The static dispatchSignal entry point forwards relayed signals to the open screen
 * through a weak static reference, or launches a new screen for a fresh incoming offer. onCreate
 * wires an API client, audio controller, tone helper, proximity controller and a call session,
 * whose Listener callbacks update the UI. applyIntent then either presents an incoming offer or
 * starts an outgoing call. The flags activeCall, pendingIncomingSignal and endedScreenVisible are
 * shared by the session callbacks, button handlers and back handling, and the ended state sets a
 * result and finishes the activity after a short delay.
 */
package com.telsarix.crm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeWhatsappCallActivity extends AppCompatActivity {

  /**
   * Set as the activity result once the ended screen appears. The ended screen appears after a
   * normal end, an error or a denied microphone permission.
   */
  public static final int RESULT_CALL_FINISHED = 1001;
  /**
   * Matches the microphone request made in applyIntent to its answer in
   * onRequestPermissionsResult.
   */
  private static final int REQUEST_RECORD_AUDIO = 9102;
  /**
   * How long the ended screen stays up before the activity finishes itself: 2600 ms.
   */
  private static final int END_SCREEN_MS = 2600;
  private static final int COLOR_ACTIVE_BG = Color.parseColor("#0F172A");
  private static final int COLOR_ENDED_STATUS = Color.parseColor("#7F1D1D");
  private static final int COLOR_ENDED_NAV = Color.parseColor("#3A0707");
  /**
   * Weak, so a destroyed screen is not kept alive. It is set in onCreate and cleared in onDestroy
   * only while it still points at that instance, so an older screen's teardown cannot clear a
   * newer screen's reference.
   */
  private static WeakReference<NativeWhatsappCallActivity> activeRef;
  /**
   * Together with lastIncomingLaunchAt, this remembers the last incoming call that launched a
   * screen, so repeated offers for the same callId can be dropped.
   */
  private static String lastIncomingCallId = "";
  private static long lastIncomingLaunchAt = 0;

  private View rootView;
  private ImageButton backButton;
  private TextView avatarInitialsView;
  private TextView titleView;
  private TextView phoneView;
  private TextView badgeView;
  private TextView statusView;
  private Chronometer timerView;
  private Button muteButton;
  private Button speakerButton;
  private Button rejectButton;
  private Button acceptButton;
  private Button endButton;

  private NativeWhatsappApiClient apiClient;
  private NativeVoiceCallAudioController audioController;
  private NativeWhatsappCallToneHelper toneHelper;
  private NativeWhatsappCallSession callSession;
  private NativeCallProximityController proximityController;

  private boolean activeCall = false;
  private boolean timerStarted = false;
  /**
   * Once set in showEndedScreen it is never reset in this instance, so the screen counts as
   * closing from then on. It is volatile so the write is visible to readers on other threads
   * through the static reference.
   */
  private volatile boolean endedScreenVisible = false;
  private boolean speakerEnabled = true;
  private boolean muted = false;
  /**
   * Non-null while an incoming offer awaits accept or reject. Back handling uses it to choose
   * reject over end.
   */
  private NativeWhatsappApiClient.CallSignal pendingIncomingSignal;
  private long conversationId = 0;
  private String contactName = "WhatsApp contact";
  private String contactPhone = "";
  /**
   * Set when an outgoing start waits on the microphone permission answer. outgoingStartIssued
   * keeps startOutgoingCall from issuing a second start and is cleared when the ended screen
   * shows.
   */
  private boolean pendingOutgoingStart = false;
  private boolean outgoingStartIssued = false;

  /**
   * Routes a parsed signal to the open call screen while its call has not ended. Otherwise it
   * starts a screen, but only for a fresh incoming offer. Signals without a callId are dropped.
   */
  public static void dispatchSignal(Context ctx, JSONObject payload) {
    if (ctx == null || payload == null) return;
    // A throwaway client is built from ctx only to parse the payload. A null result or a blank
    // callId ends the dispatch.
    NativeWhatsappApiClient.CallSignal signal = new NativeWhatsappApiClient(ctx).parseCallSignal(payload);
    if (signal == null || signal.callId == null || signal.callId.trim().isEmpty()) return;

    NativeWhatsappCallActivity active = activeRef != null ? activeRef.get() : null;
    // An ended screen is about to close, so a signal that arrives then is handled as if no screen
    // were open.
    if (active != null && !active.endedScreenVisible) {
      active.handleRelayedSignal(signal);
      return;
    }

    // With no live screen, non-offer signals such as hangups or answers are dropped.
    if (!isIncomingOffer(signal)) {
      return;
    }

    // elapsedRealtime is monotonic, so wall-clock changes do not affect the window. Example:
    // offers for the same callId at 10 s and 25 s give a gap of 15000, under 30000, so the second
    // is dropped; another at 45 s launches a new screen.
    long now = SystemClock.elapsedRealtime();
    if (signal.callId.equals(lastIncomingCallId) && now - lastIncomingLaunchAt < 30000) {
      return;
    }
    lastIncomingCallId = signal.callId;
    lastIncomingLaunchAt = now;
    Intent intent = new Intent(ctx, NativeWhatsappCallActivity.class);
    // The raw payload travels as a string extra and is parsed again in applyIntent. NEW_TASK lets
    // a non-activity context start the screen. SINGLE_TOP with CLEAR_TOP reuses an existing
    // instance through onNewIntent instead of stacking a second one.
    intent.putExtra("incoming_signal_json", payload.toString());
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    ctx.startActivity(intent);
  }

  /**
   * True only for event "connect" with sdpType "offer", a non-blank sdp, and a direction that is
   * blank or USER_INITIATED, all compared ignoring case. A connect carrying an answer, or any
   * other direction, launches nothing.
   */
  private static boolean isIncomingOffer(NativeWhatsappApiClient.CallSignal signal) {
    if (signal == null) return false;
    if (!"connect".equalsIgnoreCase(signal.event)) return false;
    if (!"offer".equalsIgnoreCase(signal.sdpType)) return false;
    if (signal.sdp == null || signal.sdp.trim().isEmpty()) return false;
    String direction = signal.direction == null ? "" : signal.direction.trim();
    return direction.isEmpty() || "USER_INITIATED".equalsIgnoreCase(direction);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    allowLockscreenPresentation();
    setContentView(R.layout.activity_native_whatsapp_call);

    // The reference is published before callSession exists. handleRelayedSignal returns early
    // while the session is null.
    activeRef = new WeakReference<>(this);

    apiClient = new NativeWhatsappApiClient(this);
    audioController = new NativeVoiceCallAudioController(this);
    toneHelper = new NativeWhatsappCallToneHelper();
    proximityController = new NativeCallProximityController(this);
    // bindViews must run first: applyActiveChrome needs rootView for the background and the insets
    // listener, and bindActions needs the buttons.
    bindViews();
    applyActiveChrome();
    bindActions();
    callSession = new NativeWhatsappCallSession(this, apiClient, audioController, new NativeWhatsappCallSession.Listener() {
      @Override
      public void onStatus(String status) {
        applyStatusUi(status);
      }

      @Override
      public void onIncomingSignal(NativeWhatsappApiClient.CallSignal signal) {
        // Mirrors the incoming branch of applyIntent and also resets the live-call and timer
        // state, so an offer arriving on this screen starts from a clean incoming state.
        pendingIncomingSignal = signal;
        activeCall = false;
        timerStarted = false;
        conversationId = signal.conversationId;
        contactName = safeText(signal.contactName, "WhatsApp contact");
        contactPhone = safeText(signal.contactPhone, "");
        bindContactHeader();
        badgeView.setText("Incoming");
        badgeView.setBackgroundResource(R.drawable.bg_native_wa_call_badge_incoming);
        statusView.setText("Incoming WhatsApp audio call");
        timerView.stop();
        timerView.setVisibility(View.GONE);
        toneHelper.startIncoming(NativeWhatsappCallActivity.this);
        showIncomingControls();
      }

      @Override
      public void onConnected() {
        toneHelper.stop();
        activeCall = true;
        pendingIncomingSignal = null;
        badgeView.setText("Live audio");
        badgeView.setBackgroundResource(R.drawable.bg_native_wa_call_badge_active);
        statusView.setVisibility(View.GONE);
        // The chronometer base is the moment of connection, and timerStarted lets showEndedScreen
        // compute the call duration from that base.
        timerView.setBase(SystemClock.elapsedRealtime());
        timerView.setVisibility(View.VISIBLE);
        timerView.start();
        timerStarted = true;
        showActiveControls();
        // Runs after activeCall becomes true, so proximity takes over screen-off.
        updateCallScreenPowerPolicy();
      }

      @Override
      public void onEnded(String reason) {
        toneHelper.stop();
        showEndedScreen(safeText(reason, "Call ended"));
      }

      @Override
      public void onError(String message) {
        toneHelper.stop();
        activeCall = false;
        timerView.stop();
        showEndedScreen(safeText(message, "Audio call could not start."));
      }
    });

    // applyIntent returns false only when the intent is null, or when it has no parsable signal
    // and no positive conversation_id.
    if (!applyIntent(getIntent())) {
      showToast("Call details missing.");
      finish();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A new call reaching the ended screen, which is about to close, gets a screen of its own.
    if (endedScreenVisible) {
      finish();
      startActivity(intent);
      return;
    }
    // Stored so that later getIntent calls return the newest intent.
    setIntent(intent);
    applyIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    NativeWhatsappCallRealtimeBridge.getInstance(this).ensureStarted();
  }

  @Override
  protected void onDestroy() {
    // Tones and the proximity sensor stop first. The static reference is cleared only if it is
    // still this instance, and then the session is released.
    toneHelper.stop();
    if (proximityController != null) {
      proximityController.destroy();
    }
    if (activeRef != null && activeRef.get() == this) {
      activeRef.clear();
    }
    if (callSession != null) {
      callSession.release();
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // On the ended screen, back just closes. During an offer it rejects, and during a live call it
    // ends the call; in both cases the screen stays open. While an outgoing call is still dialing,
    // neither flag is set, so back falls through to the default behaviour.
    if (endedScreenVisible) {
      finish();
      return;
    }
    if (activeCall || pendingIncomingSignal != null) {
      if (pendingIncomingSignal != null) {
        callSession.rejectIncoming();
      } else {
        callSession.endCallByUser();
      }
      return;
    }
    super.onBackPressed();
  }

  private void allowLockscreenPresentation() {
    // API 27 and later use the activity methods instead of the window flags. KEEP_SCREEN_ON is
    // added on every version, and updateCallScreenPowerPolicy clears it later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
          | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      );
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  private void applyActiveChrome() {
    Window window = getWindow();
    // The window draws edge to edge, so applyInsets must pad for the system bars itself. Dark
    // status bar appearance gives light icons over the dark background.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    window.setStatusBarColor(COLOR_ACTIVE_BG);
    window.setNavigationBarColor(COLOR_ACTIVE_BG);
    WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(false);
    if (rootView != null) {
      rootView.setBackgroundColor(COLOR_ACTIVE_BG);
    }
    applyInsets();
  }

  private void applyEndedChrome() {
    Window window = getWindow();
    window.setStatusBarColor(COLOR_ENDED_STATUS);
    window.setNavigationBarColor(COLOR_ENDED_NAV);
    if (rootView != null) {
      rootView.setBackgroundResource(R.drawable.bg_native_wa_call_screen_ended);
    }
  }

  private void applyInsets() {
    final View statusSpacer = findViewById(R.id.nativeWaCallStatusBarSpacer);
    // The spacer height follows the top inset and is reassigned only when it changes, avoiding a
    // needless relayout. Bottom padding is the bottom inset plus 20 px, so a 48 px bar gives 68.
    // The insets are returned unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      if (statusSpacer != null) {
        ViewGroup.LayoutParams params = statusSpacer.getLayoutParams();
        if (params.height != bars.top) {
          params.height = bars.top;
          statusSpacer.setLayoutParams(params);
        }
      }
      rootView.setPadding(
        rootView.getPaddingLeft(),
        rootView.getPaddingTop(),
        rootView.getPaddingRight(),
        bars.bottom + 20
      );
      return insets;
    });
    // Requests a pass now so the listener runs without waiting for the next insets change.
    ViewCompat.requestApplyInsets(rootView);
  }

  private void bindViews() {
    rootView = findViewById(R.id.nativeWaCallRoot);
    backButton = findViewById(R.id.nativeWaCallBack);
    avatarInitialsView = findViewById(R.id.nativeWaCallAvatarInitials);
    titleView = findViewById(R.id.nativeWaCallTitle);
    phoneView = findViewById(R.id.nativeWaCallPhone);
    badgeView = findViewById(R.id.nativeWaCallBadge);
    statusView = findViewById(R.id.nativeWaCallStatus);
    timerView = findViewById(R.id.nativeWaCallTimer);
    muteButton = findViewById(R.id.nativeWaCallMute);
    speakerButton = findViewById(R.id.nativeWaCallSpeaker);
    rejectButton = findViewById(R.id.nativeWaCallReject);
    acceptButton = findViewById(R.id.nativeWaCallAccept);
    endButton = findViewById(R.id.nativeWaCallEnd);
  }

  private void bindActions() {
    backButton.setOnClickListener(v -> onBackPressed());

    rejectButton.setOnClickListener(v -> callSession.rejectIncoming());

    acceptButton.setOnClickListener(v -> {
      toneHelper.stop();
      callSession.acceptIncoming();
    });

    endButton.setOnClickListener(v -> callSession.endCallByUser());

    muteButton.setOnClickListener(v -> {
      muted = !muted;
      callSession.setMuted(muted);
      renderMuteState();
    });

    speakerButton.setOnClickListener(v -> {
      speakerEnabled = !speakerEnabled;
      callSession.setSpeakerEnabled(speakerEnabled);
      renderSpeakerState();
    });
  }

  /**
   * A parsable incoming_signal_json extra puts the screen into incoming mode. A JSON error or a
   * null signal falls through to the outgoing path, which reads conversation_id, contact_name and
   * contact_phone.
   */
  private boolean applyIntent(Intent intent) {
    if (intent == null) return false;

    String signalJson = intent.getStringExtra("incoming_signal_json");
    if (signalJson != null && !signalJson.trim().isEmpty()) {
      try {
        JSONObject payload = new JSONObject(signalJson);
        NativeWhatsappApiClient.CallSignal signal = apiClient.parseCallSignal(payload);
        if (signal != null) {
          pendingIncomingSignal = signal;
          conversationId = signal.conversationId;
          contactName = safeText(signal.contactName, "WhatsApp contact");
          contactPhone = safeText(signal.contactPhone, "");
          bindContactHeader();
          badgeView.setText("Incoming");
          badgeView.setBackgroundResource(R.drawable.bg_native_wa_call_badge_incoming);
          statusView.setText("Incoming WhatsApp audio call");
          timerView.setVisibility(View.GONE);
          toneHelper.startIncoming(this);
          showIncomingControls();
          // The session keeps the offer so a later acceptIncoming has the signal to answer.
          callSession.setPendingIncomingSignal(signal);
          return true;
        }
      } catch (JSONException ignored) {
      }
    }

    conversationId = intent.getLongExtra("conversation_id", 0);
    contactName = safeText(intent.getStringExtra("contact_name"), "WhatsApp contact");
    contactPhone = safeText(intent.getStringExtra("contact_phone"), "");
    bindContactHeader();
    badgeView.setText("Outgoing");
    badgeView.setBackgroundResource(R.drawable.bg_native_wa_call_badge_outgoing);
    statusView.setText("Calling...");
    timerView.setVisibility(View.GONE);
    showDialingControls();

    // Each outgoing call starts with the speaker on and the mic unmuted. renderSpeakerState also
    // reapplies the power policy.
    speakerEnabled = true;
    muted = false;
    renderSpeakerState();
    renderMuteState();

    if (conversationId > 0) {
      // Without microphone permission the start is deferred. The method still returns true, so
      // onCreate keeps the screen open while the request is pending.
      if (!hasRecordAudioPermission()) {
        pendingOutgoingStart = true;
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        return true;
      }
      startOutgoingCall();
      return true;
    }

    return false;
  }

  private void startOutgoingCall() {
    // Cleared before the guard, so a later permission result cannot start the call again.
    pendingOutgoingStart = false;
    if (conversationId <= 0 || callSession == null || outgoingStartIssued) return;
    outgoingStartIssued = true;
    // Posted so startOutgoing runs on the UI thread after the current work finishes, for example
    // after onCreate returns.
    backButton.post(() -> callSession.startOutgoing(conversationId, contactName, contactPhone));
  }

  private boolean hasRecordAudioPermission() {
    return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_RECORD_AUDIO) {
      // An empty grantResults, as on a cancelled request, counts as a denial and shows the ended
      // screen.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (pendingOutgoingStart) {
          startOutgoingCall();
        }
      } else {
        showEndedScreen("Microphone permission chahiye WhatsApp call ke liye.");
      }
    }
  }

  private void bindContactHeader() {
    titleView.setText(contactName);
    phoneView.setText(TextUtils.isEmpty(contactPhone) ? "WhatsApp audio call" : contactPhone);
    avatarInitialsView.setText(initialsFromName(contactName));
  }

  private void applyStatusUi(String status) {
    // Late status strings are ignored once the call is live or ended, so they cannot overwrite the
    // timer or the ended text. Only the three exact strings below change the badge; any other
    // status just replaces the text.
    if (endedScreenVisible || activeCall) {
      return;
    }
    statusView.setVisibility(View.VISIBLE);
    statusView.setText(status);
    if ("Ringing...".equalsIgnoreCase(status)) {
      badgeView.setText("Ringing");
      badgeView.setBackgroundResource(R.drawable.bg_native_wa_call_badge_ringing);
      toneHelper.startRingback(this);
    } else if ("Calling...".equalsIgnoreCase(status)) {
      badgeView.setText("Outgoing");
      badgeView.setBackgroundResource(R.drawable.bg_native_wa_call_badge_outgoing);
      toneHelper.stop();
    } else if ("Connecting...".equalsIgnoreCase(status)) {
      badgeView.setText("Connecting");
      badgeView.setBackgroundResource(R.drawable.bg_native_wa_call_badge_outgoing);
      toneHelper.stop();
    }
  }

  private void showEndedScreen(String reason) {
    // Only the first call has effect, so a later error or end keeps the first reason on screen.
    if (endedScreenVisible) return;
    endedScreenVisible = true;
    outgoingStartIssued = false;
    activeCall = false;
    pendingIncomingSignal = null;
    timerView.stop();
    // Runs after activeCall is cleared, so proximity is disabled and keep-screen-on comes back.
    updateCallScreenPowerPolicy();

    // A duration exists only if the timer started. It is shown only above one second: a base 75500
    // ms in the past gives "1:15 · Call ended".
    long durationMs = 0;
    if (timerStarted) {
      durationMs = SystemClock.elapsedRealtime() - timerView.getBase();
      timerView.setVisibility(View.VISIBLE);
    } else {
      timerView.setVisibility(View.GONE);
    }

    applyEndedChrome();
    badgeView.setText("Call ended");
    badgeView.setBackgroundResource(R.drawable.bg_native_wa_call_badge_ended);
    if (durationMs > 1000) {
      statusView.setText(formatDuration(durationMs) + " · " + reason);
    } else {
      statusView.setText(reason);
    }

    showEndedControls();
    setResult(RESULT_CALL_FINISHED);
    // Closes after END_SCREEN_MS unless the activity is already finishing, for example after a
    // back press on the ended screen.
    backButton.postDelayed(() -> {
      if (!isFinishing()) {
        finish();
      }
    }, END_SCREEN_MS);
  }

  private void handleRelayedSignal(@NonNull NativeWhatsappApiClient.CallSignal signal) {
    if (callSession == null) return;
    callSession.handleSignal(signal);
  }

  private void showIncomingControls() {
    rejectButton.setVisibility(View.VISIBLE);
    acceptButton.setVisibility(View.VISIBLE);
    endButton.setVisibility(View.GONE);
    muteButton.setVisibility(View.GONE);
    speakerButton.setVisibility(View.GONE);
  }

  private void showDialingControls() {
    rejectButton.setVisibility(View.GONE);
    acceptButton.setVisibility(View.GONE);
    endButton.setVisibility(View.VISIBLE);
    muteButton.setVisibility(View.VISIBLE);
    speakerButton.setVisibility(View.VISIBLE);
  }

  private void showActiveControls() {
    rejectButton.setVisibility(View.GONE);
    acceptButton.setVisibility(View.GONE);
    endButton.setVisibility(View.VISIBLE);
    muteButton.setVisibility(View.VISIBLE);
    speakerButton.setVisibility(View.VISIBLE);
    renderMuteState();
    renderSpeakerState();
  }

  private void showEndedControls() {
    rejectButton.setVisibility(View.GONE);
    acceptButton.setVisibility(View.GONE);
    endButton.setVisibility(View.GONE);
    muteButton.setVisibility(View.GONE);
    speakerButton.setVisibility(View.GONE);
  }

  private void renderMuteState() {
    muteButton.setText(muted ? "Muted" : "Mute");
    muteButton.setSelected(muted);
  }

  private void renderSpeakerState() {
    speakerButton.setText(speakerEnabled ? "Speaker on" : "Speaker off");
    speakerButton.setSelected(speakerEnabled);
    updateCallScreenPowerPolicy();
  }

  /**
   * Only a live call that has not ended hands screen-off to the proximity sensor. Every other
   * state keeps the screen on. It returns early until the controller exists.
   */
  private void updateCallScreenPowerPolicy() {
    if (proximityController == null) return;
    if (!endedScreenVisible && activeCall) {
      // Proximity sensor owns screen-off while in-call.
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      proximityController.setEnabled(true);
    } else {
      proximityController.setEnabled(false);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * Takes the first letters of the first two whitespace-separated words, otherwise the first
   * letter, upper-cased. Example: "sales team east" gives "ST", "north" gives "N", and a blank
   * name gives "?".
   */
  private static String initialsFromName(String name) {
    if (TextUtils.isEmpty(name) || name.trim().isEmpty()) return "?";
    String[] parts = name.trim().split("\\s+");
    if (parts.length >= 2) {
      return ("" + parts[0].charAt(0) + parts[1].charAt(0)).toUpperCase(Locale.US);
    }
    return ("" + name.trim().charAt(0)).toUpperCase(Locale.US);
  }

  /**
   * Truncates to whole seconds, and minutes never roll into hours: 125900 ms gives "2:05", and
   * 3725 s gives "62:05".
   */
  private static String formatDuration(long elapsedMs) {
    long totalSeconds = Math.max(0, elapsedMs / 1000L);
    long minutes = totalSeconds / 60L;
    long seconds = totalSeconds % 60L;
    return String.format(Locale.US, "%d:%02d", minutes, seconds);
  }

  /**
   * Returns the trimmed value, or the fallback when the value is null or only whitespace.
   */
  private String safeText(String value, String fallback) {
    if (value == null || value.trim().isEmpty()) return fallback;
    return value.trim();
  }

  private void showToast(String message) {
    Toast.makeText(this, safeText(message, "Something went wrong."), Toast.LENGTH_SHORT).show();
  }
}
