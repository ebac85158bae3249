/*
 * Runs native WhatsApp calls against BackendStandIn. The page's NativeWhatsapp plugin calls start
 * NativeWhatsappCallActivity. The /__control/calls endpoints play the contact: they accept, reject
 * or hang up a call, or create an incoming offer. Tests read the screen's badge and status text
 * and the backend's record of the last call, including its status and the actions the app sent.
 * Waiting goes through AppHarness.waitFor and AppHarness.idle, since signalling finishes off the
 * main thread. Screens opened through open are destroyed in tearDown, and the realtime bridge
 * singleton is cleared before each test and disconnected after.
 */
package com.telsarix.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.impl.InternalChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WhatsappCallTest {

    private Application app;
    private MainActivity main;
    private final List<ActivityController<NativeWhatsappCallActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        String base = BackendStandIn.start();
        // Clears the static field so getInstance builds a new bridge for this test instead of
        // reusing one from an earlier test.
        ReflectionHelpers.setStaticField(NativeWhatsappCallRealtimeBridge.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        CallBackgroundSyncStore.update(app, null, null, null, base, null);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main = AppHarness.start();
        // Session and XSRF cookies are set for the backend URL in the app-wide CookieManager
        // before any plugin call.
        CookieManager.getInstance().setCookie(base, "telsarix_session=stand-in-session-7f3a");
        CookieManager.getInstance().setCookie(base, "XSRF-TOKEN=stand-in-xsrf-51c2");
    }

    @After
    public void tearDown() {
        for (ActivityController<NativeWhatsappCallActivity> screen : screens) {
            // Takes each screen opened via open through pause, stop and destroy, so none outlives
            // the test.
            screen.pause().stop().destroy();
        }
        // Disconnects the bridge singleton after every test, whether or not the test started it.
        NativeWhatsappCallRealtimeBridge.getInstance(app).disconnect();
    }

    private NativeWhatsappCallActivity open(Intent intent) {
        assertEquals(NativeWhatsappCallActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<NativeWhatsappCallActivity> screen =
                Robolectric.buildActivity(NativeWhatsappCallActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** openAudioCall as the page calls it, then the screen it started. */
    private NativeWhatsappCallActivity dial(int conversationId) {
        JSONObject answer = AppHarness.call(main, "NativeWhatsapp", "openAudioCall",
                new JSObject().put("conversationId", conversationId).put("contactName", "Asha Verma"));
        // The answer must report success before the intent MainActivity started is taken and
        // opened.
        assertTrue(answer.toString(), answer.optBoolean("success"));
        return open(shadowOf(main).getNextStartedActivity());
    }

    private JSONObject forward(JSONObject signal) {
        return AppHarness.call(main, "NativeWhatsapp", "forwardCallSignal", new JSObject().put("signal", signal));
    }

    /** The contact calls: the stand-in's offer relayed by the page opens the incoming screen. */
    private NativeWhatsappCallActivity ringIn(int conversationId) throws Exception {
        assertTrue(forward(incomingSignal(conversationId)).optBoolean("success"));
        return open(shadowOf(main).getNextStartedActivity());
    }

    private static JSONObject incomingSignal(int conversationId) throws Exception {
        // The control endpoint creates an incoming call for this conversation and returns its
        // offer under "signal". Forwarding that JSON is the page's part.
        return control("incoming", "{\"conversation_id\":" + conversationId + "}").getJSONObject("signal");
    }

    private static JSONObject control(String path, String body) {
        JSONObject answer = BackendStandIn.request("POST", "/__control/calls/" + path, body);
        // The control answer carries its HTTP status as _status; anything but 200 fails with the
        // whole answer as the message.
        assertEquals(answer.toString(), 200, answer.optInt("_status"));
        return answer;
    }

    private static JSONArray calls() {
        return BackendStandIn.request("GET", "/__control/calls", null).optJSONArray("calls");
    }

    private static JSONObject lastCall() {
        JSONArray calls = calls();
        // Last element of the backend's call list; on an empty list, optJSONObject(-1) gives null.
        return calls.optJSONObject(calls.length() - 1);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String badge(Activity screen) {
        return text(screen, R.id.nativeWaCallBadge);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Robolectric has no ringtone to play, so the tone helper's own flag tells whether it rings. */
    private static boolean ringing(NativeWhatsappCallActivity screen) {
        // Reads the screen's private toneHelper field and then its active flag, both by
        // reflection, so renaming either field breaks this helper.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "toneHelper"), "active");
    }

    @Test
    public void outgoingCallRingsGoesLiveAndEndsOnTheStandIn() throws Exception {
        // Clears tones recorded by earlier tests, so the later check sees only this call's tones.
        ShadowToneGenerator.reset();
        NativeWhatsappCallActivity screen = dial(42);
        assertEquals("Calling...", text(screen, R.id.nativeWaCallStatus));
        assertEquals("Asha Verma", text(screen, R.id.nativeWaCallTitle));

        AppHarness.waitFor(() -> "Ringing".equals(badge(screen)));
        JSONObject call = lastCall();
        assertEquals("RINGING", call.getString("status"));
        // The offer sent to the backend must already contain ICE candidate lines, so gathering
        // finishes before the offer goes out.
        assertTrue(call.getString("offer_sdp"), call.getString("offer_sdp").contains("a=candidate:"));
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());

        control(call.getString("id") + "/accept", null);
        AppHarness.waitFor(() -> "Live audio".equals(badge(screen)));
        Chronometer timer = screen.findViewById(R.id.nativeWaCallTimer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // Five seconds of live call on the main looper; the status line below reads them back as
        // 0:05.
        AppHarness.idle(5_000);

        click(screen, R.id.nativeWaCallEnd);
        AppHarness.waitFor(() -> "Call ended".equals(badge(screen)));
        assertEquals("0:05 · Call ended", text(screen, R.id.nativeWaCallStatus));
        call = lastCall();
        assertEquals("ENDED", call.getString("status"));
        // The app's first action on this call is terminate, with was_connected true because the
        // call had gone live.
        JSONObject terminate = call.getJSONArray("actions").getJSONObject(0);
        assertEquals("terminate", terminate.getString("action"));
        assertTrue(terminate.getBoolean("was_connected"));
        // The ended screen stays up briefly and is finishing only after a further 2.6 s.
        assertFalse(screen.isFinishing());
        AppHarness.idle(2_600);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void outgoingCallEndsWithTheServersReasonOrWhenDeclined() throws Exception {
        // For conversation 44 the backend refuses the call. The screen shows the backend's reason
        // text word for word, and no call record is created.
        NativeWhatsappCallActivity refused = dial(44);
        AppHarness.waitFor(() -> "Call ended".equals(badge(refused)));
        assertEquals("Kavya Stores has not allowed WhatsApp calls from this business yet.",
                text(refused, R.id.nativeWaCallStatus));
        assertEquals(0, calls().length());

        NativeWhatsappCallActivity declined = dial(42);
        AppHarness.waitFor(() -> "Ringing".equals(badge(declined)));
        // The backend rejects as the contact; the screen reports a decline, and its timer never
        // appears.
        control(lastCall().getString("id") + "/reject", null);
        AppHarness.waitFor(() -> "Call ended".equals(badge(declined)));
        assertEquals("Call declined", text(declined, R.id.nativeWaCallStatus));
        assertEquals(View.GONE, declined.findViewById(R.id.nativeWaCallTimer).getVisibility());
    }

    @Test
    public void outgoingCallStoppedBeforeItIsLiveIsTerminatedOnTheStandIn() throws Exception {
        // Hung up while ringing: the screen ends at once, not after the 45 s answer wait.
        NativeWhatsappCallActivity hungUp = dial(42);
        AppHarness.waitFor(() -> "Ringing".equals(badge(hungUp)));
        click(hungUp, R.id.nativeWaCallEnd);
        // Waits on both conditions, because the screen and the backend may reach the end state at
        // different times.
        AppHarness.waitFor(() -> "Call ended".equals(badge(hungUp)) && "ENDED".equals(lastCall().optString("status")));
        JSONObject terminate = lastCall().getJSONArray("actions").getJSONObject(0);
        assertEquals("terminate", terminate.getString("action"));
        // was_connected is false because the call never went live.
        assertFalse(terminate.getBoolean("was_connected"));

        // The answer cannot be applied: the call fails here and is ended there too.
        NativeWhatsappCallActivity failed = dial(43);
        AppHarness.waitFor(() -> "Ringing".equals(badge(failed)));
        // The accept carries a malformed SDP, so the answer cannot be applied on the phone.
        control(lastCall().getString("id") + "/accept", "{\"sdp\":\"v=0 broken\"}");
        AppHarness.waitFor(() -> "ENDED".equals(lastCall().optString("status")) && "Call ended".equals(badge(failed)));
        // The WebRTC parse error becomes the status text, and the app still terminates the call on
        // the backend.
        assertEquals("Failed to parse SessionDescription.", text(failed, R.id.nativeWaCallStatus));
        assertEquals("terminate", lastCall().getJSONArray("actions").getJSONObject(0).getString("action"));
    }

    @Test
    public void incomingOfferRingsAndIsAcceptedOrRejected() throws Exception {
        JSONObject signal = incomingSignal(42);
        // The first forward of this offer makes MainActivity start the incoming screen.
        assertTrue(forward(signal).optBoolean("success"));
        Intent launch = shadowOf(main).getNextStartedActivity();
        assertNotNull(launch);
        // The same call id again within 30 s, and a non-offer signal with no screen open: nothing.
        assertTrue(forward(signal).optBoolean("success"));
        assertTrue(forward(new JSONObject().put("call_id", "wacall.other").put("event", "terminate")
                .put("status", "ENDED")).optBoolean("success"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // A call without a signal gets an error answer instead of success.
        JSONObject missing = AppHarness.call(main, "NativeWhatsapp", "forwardCallSignal", new JSObject());
        assertFalse(missing.optBoolean("success"));
        assertEquals("signal required", missing.getJSONObject("error").getString("message"));

        NativeWhatsappCallActivity rejected = open(launch);
        assertEquals("Incoming", badge(rejected));
        assertEquals("Asha Verma", text(rejected, R.id.nativeWaCallTitle));
        // The incoming screen rings and shows Accept before any tap.
        assertTrue(ringing(rejected));
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.nativeWaCallAccept).getVisibility());
        click(rejected, R.id.nativeWaCallReject);
        AppHarness.waitFor(() -> "Call ended".equals(badge(rejected)));
        assertEquals("Call declined", text(rejected, R.id.nativeWaCallStatus));
        // Rejecting stops the ring, and the backend records the call as REJECTED.
        assertFalse(ringing(rejected));
        assertEquals("REJECTED", lastCall().getString("status"));

        // A new call while the ended screen still shows gets a screen of its own that stays open.
        assertTrue(forward(incomingSignal(43)).optBoolean("success"));
        screens.get(0).newIntent(shadowOf(main).getNextStartedActivity()); // SINGLE_TOP: to the screen on top
        // The ended screen finishes and starts a new screen for the new call from itself, so that
        // launch is read from the rejected screen's shadow.
        assertTrue(rejected.isFinishing());
        NativeWhatsappCallActivity accepted = open(shadowOf(rejected).getNextStartedActivity());
        // The old controller is removed from screens before it is destroyed here, so tearDown does
        // not handle it a second time.
        screens.remove(0).pause().stop().destroy();
        assertEquals("+91 91234 56780", text(accepted, R.id.nativeWaCallPhone));
        // Idles past the 2.6 s after which an ended screen finishes; a ringing screen must stay
        // open.
        AppHarness.idle(2_600);
        assertFalse(accepted.isFinishing());
        click(accepted, R.id.nativeWaCallAccept);
        AppHarness.waitFor(() -> "ACCEPTED".equals(lastCall().optString("status")) && "Live audio".equals(badge(accepted)));
        assertFalse(ringing(accepted));
        // Accepting sends two actions, pre_accept then accept, each with an SDP answer.
        // a=setup:active makes the phone the active DTLS side.
        JSONArray actions = lastCall().getJSONArray("actions");
        assertEquals(2, actions.length());
        for (int i = 0; i < 2; i++) {
            JSONObject action = actions.getJSONObject(i);
            assertEquals(i == 0 ? "pre_accept" : "accept", action.getString("action"));
            assertEquals("answer", action.getString("sdp_type"));
            assertTrue(action.getString("sdp"), action.getString("sdp").contains("a=setup:active"));
        }
    }

    @Test
    public void muteAndSpeakerButtonsToggleStateAndAudioRoute() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Only an earpiece is offered as a communication device, so turning the speaker off has a
        // single route to take.
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        shadowOf(audio).setAvailableCommunicationDevices(Collections.singletonList(earpiece));
        NativeWhatsappCallActivity screen = ringIn(42);
        click(screen, R.id.nativeWaCallAccept);
        // An accepted call starts on the speakerphone in communication mode.
        AppHarness.waitFor(() -> "Live audio".equals(badge(screen)) && audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        Button speaker = screen.findViewById(R.id.nativeWaCallSpeaker);
        speaker.performClick();
        assertEquals("Speaker off", speaker.getText().toString());
        assertFalse(speaker.isSelected());
        // Speaker off must route audio to the earpiece as the communication device. The check
        // waits, because the route may change later than the button label.
        AppHarness.waitFor(() -> !audio.isSpeakerphoneOn() && audio.getCommunicationDevice() == earpiece);
        speaker.performClick();
        assertEquals("Speaker on", speaker.getText().toString());
        // Speaker on clears the chosen device again, so getCommunicationDevice returns null.
        AppHarness.waitFor(() -> audio.isSpeakerphoneOn() && audio.getCommunicationDevice() == null);

        Button mute = screen.findViewById(R.id.nativeWaCallMute);
        mute.performClick();
        // Here mute is checked only through the button's label and selected state.
        assertEquals("Muted", mute.getText().toString());
        assertTrue(mute.isSelected());
        mute.performClick();
        assertEquals("Mute", mute.getText().toString());
        assertFalse(mute.isSelected());
    }

    @Test
    public void realtimeCallSignalReachesTheScreen() throws Exception {
        // Enables realtime on the backend with a Pusher key and cluster before the bridge starts.
        BackendStandIn.request("POST", "/__control/whatsapp/realtime",
                "{\"enabled\":true,\"pusher_key\":\"stand-in-key\",\"pusher_cluster\":\"mt1\"}");
        NativeWhatsappCallRealtimeBridge bridge = NativeWhatsappCallRealtimeBridge.getInstance(app);
        bridge.ensureStarted();
        // The private channel appears on the bridge some time after ensureStarted returns, so the
        // test polls the field.
        AppHarness.waitFor(() -> ReflectionHelpers.getField(bridge, "privateChannel") != null);
        InternalChannel channel = ReflectionHelpers.getField(bridge, "privateChannel");
        assertEquals("private-tenant.7.whatsapp-call", channel.getName());

        JSONObject offer = incomingSignal(44);
        // The event is fed straight into the channel, with the offer wrapped as {"signal": ...}.
        channel.handleEvent(new PusherEvent("call.signaled", channel.getName(), null,
                new JSONObject().put("signal", offer).toString()));
        // A one-element array lets the lambda keep the intent it found; this launch comes from the
        // application context, not from MainActivity.
        Intent[] launch = new Intent[1];
        AppHarness.waitFor(() -> (launch[0] = shadowOf(app).getNextStartedActivity()) != null);
        NativeWhatsappCallActivity screen = open(launch[0]);
        assertEquals("Incoming", badge(screen));
        assertEquals("Kavya Stores", text(screen, R.id.nativeWaCallTitle));

        // The caller gives up: the bare signal of the hang-up reaches the open screen.
        JSONObject hangup = control(offer.getString("call_id") + "/hangup", null).getJSONObject("signal");
        // The hang-up is delivered unwrapped, without the "signal" key, and still reaches the open
        // screen, which then shows the call as cancelled.
        channel.handleEvent(new PusherEvent("call.signaled", channel.getName(), null, hangup.toString()));
        AppHarness.waitFor(() -> "Call ended".equals(badge(screen)));
        assertEquals("Call cancelled", text(screen, R.id.nativeWaCallStatus));
    }
}
