/*
 * Robolectric tests that drive the native WhatsApp chat screen end to end against a local backend
 * started by BackendStandIn. Each test points the app's stored base URL at that backend and calls
 * the NativeWhatsapp plugin through AppHarness the way the page does. The intent the plugin
 * records is then built into a live NativeWhatsappActivity, whose rows are checked once
 * AppHarness.waitFor sees the background loads land. setUp clears the realtime bridge singleton
 * and all cookies, so every test starts signed out with a fresh bridge, and signIn adds the
 * session cookies when data is needed. Realtime tests push events straight into the bridge's
 * channel objects, reached by reflection.
 */
package com.telsarix.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.impl.InternalChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WhatsappChatTest {

    /**
     * URL of the local backend for this test; cookies, the stored base URL and expected media URLs
     * are all built from it.
     */
    private String base;
    private MainActivity main;
    /**
     * Set only by open(); tearDown walks it through pause, stop and destroy when a test opened a
     * screen.
     */
    private ActivityController<NativeWhatsappActivity> screen;

    @Before
    public void setUp() {
        // Runs first because the store update and signIn both need the backend URL it returns.
        base = BackendStandIn.start();
        // Nulling the static singleton makes the next getInstance build a new bridge, so channels
        // and listeners from an earlier test do not carry over.
        ReflectionHelpers.setStaticField(NativeWhatsappChatRealtimeBridge.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        // Saves the backend URL as the address the app reads; the other stored fields are left
        // null.
        CallBackgroundSyncStore.update(app, null, null, null, base, null);
        // Leaves every test signed out until signIn runs; signedOutScreenSaysSo depends on this.
        CookieManager.getInstance().removeAllCookies(null);
        // Started after the store and cookies are set, so the harnessed activity reads them.
        main = AppHarness.start();
    }

    @After
    public void tearDown() {
        // A test that fails before open() leaves this null, and there is no screen to tear down.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // Disconnects the shared bridge so no connection outlives the test; getInstance returns
        // the bridge the test used, or a new one if none was made.
        NativeWhatsappChatRealtimeBridge.getInstance(RuntimeEnvironment.getApplication()).disconnect();
    }

    private void signIn() {
        // Both cookies are scoped to the backend URL; without them the screen shows the signed-out
        // notice instead of data.
        CookieManager.getInstance().setCookie(base, "telsarix_session=stand-in-session-7f3a");
        CookieManager.getInstance().setCookie(base, "XSRF-TOKEN=stand-in-xsrf-51c2");
    }

    /** Calls the plugin as the page does and starts the screen it asked for. */
    private NativeWhatsappActivity open(String method, JSObject options) {
        JSONObject answer = AppHarness.call(main, "NativeWhatsapp", method, options);
        // The plugin's whole answer is the failure message, so a failed call shows its error.
        assertTrue(answer.toString(), answer.optBoolean("success"));
        // The activity is not launched by Robolectric, so the test takes the recorded intent and
        // checks it targets the chat screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NativeWhatsappActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume with the plugin's intent; storing the controller
        // lets tearDown close it.
        screen = Robolectric.buildActivity(NativeWhatsappActivity.class, intent).setup();
        return screen.get();
    }

    /**
     * Most tests start from here: signed in, conversation 42 open, and its five messages rendered.
     */
    private NativeWhatsappActivity openThread42() {
        signIn();
        NativeWhatsappActivity activity = open("openConversation", new JSObject().put("conversationId", 42));
        // Conversation 42 holds five messages: text, delivered outbound, document, image and voice
        // note, at indexes 0 to 4.
        AppHarness.waitFor(() -> list(activity).getChildCount() == 5);
        return activity;
    }

    /**
     * One container holds inbox rows or message rows, depending on which mode the screen is in.
     */
    private static LinearLayout list(NativeWhatsappActivity activity) {
        return activity.findViewById(R.id.nativeWaChatList);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads what the backend stored through its control endpoint, so tests check a send reached
     * the server and not only the screen.
     */
    private static JSONArray storedMessages(long conversationId) {
        return BackendStandIn.request("GET", "/__control/whatsapp/messages?conversation_id=" + conversationId, null)
                .optJSONArray("messages");
    }

    @Test
    public void inboxListsConversationsAndATapOpensTheThread() {
        signIn();
        NativeWhatsappActivity activity = open("openInbox", null);
        // The inbox has three conversations, with Asha's first: her last message is a voice note,
        // shown as a label, and she has two unread.
        AppHarness.waitFor(() -> list(activity).getChildCount() == 3);
        View first = list(activity).getChildAt(0);
        assertEquals("Asha Verma", text(first, R.id.nativeWaChatRowName));
        assertEquals("[Voice message]", text(first, R.id.nativeWaChatRowLast));
        assertEquals("2", text(first, R.id.nativeWaChatRowUnread));
        // No name: the phone stands in.
        assertEquals("+91 91234 56780", text(list(activity).getChildAt(1), R.id.nativeWaChatRowName));

        // Tapping a row switches the same activity into thread mode; Asha's row opens conversation
        // 42, so five rows appear.
        first.performClick();
        AppHarness.waitFor(() -> list(activity).getChildCount() == 5);
        assertEquals("Asha Verma", ((TextView) activity.findViewById(R.id.nativeWaChatTitle)).getText().toString());
        assertEquals("+91 98765 43210", ((TextView) activity.findViewById(R.id.nativeWaChatSubtitle)).getText().toString());

        // Back returns to the inbox, whose unread count the read thread cleared.
        activity.findViewById(R.id.nativeWaChatBack).performClick();
        // Waits for both the reloaded inbox and the hidden unread badge, because reading the
        // thread clears the count on the server.
        AppHarness.waitFor(() -> list(activity).getChildCount() == 3
                && list(activity).getChildAt(0).findViewById(R.id.nativeWaChatRowUnread).getVisibility() == View.GONE);
        // Back inside the activity returns to the inbox without finishing the screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void conversationShowsTextAndAttachmentsAndNeedsAnId() {
        NativeWhatsappActivity activity = openThread42();
        LinearLayout list = list(activity);
        assertEquals("Hello, is the quote ready?", text(list.getChildAt(0), R.id.nativeWaChatBody));
        assertTrue(text(list.getChildAt(1), R.id.nativeWaChatMeta).endsWith("Delivered"));
        // Document: label from the file name, a tap opens it outside.
        View document = list.getChildAt(2);
        assertEquals("quote.pdf", text(document, R.id.nativeWaChatAttachmentLabel));
        document.findViewById(R.id.nativeWaChatAttachmentLabel).performClick();
        // The document opens through an intent whose data is the absolute media URL on the
        // backend.
        assertEquals(base + "/public/wa-chat-media/7/quote.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        // Image typed by message_type: a thumbnail, and the caption instead of "[Image]".
        View image = list.getChildAt(3);
        assertEquals("Photo", text(image, R.id.nativeWaChatAttachmentLabel));
        assertEquals(View.VISIBLE, image.findViewById(R.id.nativeWaChatImage).getVisibility());
        assertEquals("Our shop front", text(image, R.id.nativeWaChatBody));
        // Row 4 is the voice note, whose play button is visible.
        assertEquals(View.VISIBLE, list.getChildAt(4).findViewById(R.id.nativeWaChatPlay).getVisibility());

        // The call button hands the conversation to the call screen as a long.
        activity.findViewById(R.id.nativeWaChatCall).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeWhatsappCallActivity.class.getName(), call.getComponent().getClassName());
        // The id must be a long extra; reading it with getLongExtra and a default of 0 would
        // return 0 if it were sent as an int.
        assertEquals(42L, call.getLongExtra("conversation_id", 0L));
        assertEquals("Asha Verma", call.getStringExtra("contact_name"));

        // A missing id and an id of 0 are both rejected with the same message, and no screen
        // starts.
        for (JSObject options : new JSObject[] {new JSObject(), new JSObject().put("conversationId", 0)}) {
            JSONObject answer = AppHarness.call(main, "NativeWhatsapp", "openConversation", options);
            assertFalse(answer.optBoolean("success"));
            assertEquals("conversationId required", answer.optJSONObject("error").optString("message"));
        }
    }

    @Test
    public void typedTextIsSentAndABlankOneIsNot() {
        NativeWhatsappActivity activity = openThread42();
        EditText input = activity.findViewById(R.id.nativeWaChatInput);
        // The whitespace-only text is tapped first; the six stored messages below prove it was
        // never sent, and only the real text was.
        input.setText("   ");
        activity.findViewById(R.id.nativeWaChatSend).performClick();
        input.setText("Quote accepted, thanks");
        activity.findViewById(R.id.nativeWaChatSend).performClick();
        AppHarness.waitFor(() -> list(activity).getChildCount() == 6);

        View sent = list(activity).getChildAt(5);
        assertEquals("Quote accepted, thanks", text(sent, R.id.nativeWaChatBody));
        assertTrue(text(sent, R.id.nativeWaChatMeta).endsWith("Sent"));
        // A successful send clears the input, and the notice stays hidden because no error
        // occurred.
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.nativeWaChatNotice).getVisibility());
        JSONArray stored = storedMessages(42);
        assertEquals(6, stored.length());
        assertEquals("Quote accepted, thanks", stored.optJSONObject(5).optString("body"));
    }

    @Test
    public void recordedVoiceNoteIsStoredAndPlays() throws Exception {
        NativeWhatsappActivity activity = openThread42();
        ImageButton mic = activity.findViewById(R.id.nativeWaChatMic);
        // Without RECORD_AUDIO the first tap only asks for the permission.
        mic.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted, the second tap starts recording.
        mic.performClick();
        // The shadow recorder writes nothing: the test plays the microphone.
        File recording = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "recorder"), "outputFile");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            // Twelve bytes are written, which is why media_bytes is asserted as 12 after the
            // upload.
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        }
        // The third tap stops recording and sends the note, adding a sixth row.
        mic.performClick();
        AppHarness.waitFor(() -> list(activity).getChildCount() == 6);

        JSONObject stored = storedMessages(42).optJSONObject(5);
        assertEquals("audio", stored.optString("attachment_type"));
        assertEquals(12, stored.optInt("media_bytes"));

        // Gives every data source a duration of 1000 ms and no preparation delay, so playback can
        // be prepared inside the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The older voice message is tapped too, while it is still loading: only the last tap plays.
        ImageButton older = list(activity).getChildAt(4).findViewById(R.id.nativeWaChatPlay);
        ImageButton play = list(activity).getChildAt(5).findViewById(R.id.nativeWaChatPlay);
        older.performClick();
        play.performClick();
        // Both buttons are enabled again once loading ends; only the last tapped one shows pause.
        AppHarness.waitFor(() -> older.isEnabled() && play.isEnabled()
                && shadowOf(play.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause);
        // The older note, tapped first, is left showing play.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(older.getDrawable()).getCreatedFromResId());
        // Playback is stopped so it does not carry into the next test.
        NativeWhatsappInlineAudio.stop();
    }

    @Test
    public void imageOpensInTheViewerAndDownloadSavesIt() {
        NativeWhatsappActivity activity = openThread42();
        // Row 3 is the image message; tapping its thumbnail opens the viewer dialog.
        list(activity).getChildAt(3).findViewById(R.id.nativeWaChatImage).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertNotNull(viewer);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.nativeWhatsappMediaImage).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.nativeWhatsappMediaVideo).getVisibility());

        ByteArrayOutputStream download = new ByteArrayOutputStream();
        // Fixes the id the insert will get, so the download's content URI matches the one the
        // output stream is registered under.
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(0);
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), download);
        viewer.findViewById(R.id.nativeWhatsappMediaDownload).performClick();
        // Saving completes in the background, and the toast marks when it is done.
        AppHarness.waitFor(() -> "Saved to Downloads".equals(ShadowToast.getTextOfLatestToast()));
        ContentValues saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("shopfront.png", saved.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("image/png", saved.getAsString(MediaStore.Downloads.MIME_TYPE));
        // The stand-in's PNG, fetched with the session cookie.
        assertEquals("PNG", new String(download.toByteArray(), 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void realtimeEventsUpdateTheInboxTheThreadAndStatus() throws Exception {
        // Enables realtime in the backend's settings, so the screen connects the bridge and
        // subscribes channels.
        BackendStandIn.request("POST", "/__control/whatsapp/realtime",
                "{\"enabled\":true,\"pusher_key\":\"stand-in-key\",\"pusher_cluster\":\"mt1\"}");
        signIn();
        NativeWhatsappActivity activity = open("openInbox", null);
        AppHarness.waitFor(() -> list(activity).getChildCount() == 3);
        NativeWhatsappChatRealtimeBridge bridge = NativeWhatsappChatRealtimeBridge.getInstance(activity);
        // inboxChannel is set only after subscription, so the test waits before feeding it events.
        AppHarness.waitFor(() -> ReflectionHelpers.getField(bridge, "inboxChannel") != null);
        InternalChannel inbox = ReflectionHelpers.getField(bridge, "inboxChannel");
        // An inbound message for conversation 44 moves it to the top of the inbox, with the new
        // text and an unread count of 2.
        inbox.handleEvent(new PusherEvent("message.sent", inbox.getName(), null, event(44, 800, "New order please")));
        AppHarness.waitFor(() -> "Kavya Stores".equals(text(list(activity).getChildAt(0), R.id.nativeWaChatRowName)));
        assertEquals("New order please", text(list(activity).getChildAt(0), R.id.nativeWaChatRowLast));
        assertEquals("2", text(list(activity).getChildAt(0), R.id.nativeWaChatRowUnread));

        // After that move, Asha's conversation 42 is the second row, so this tap opens her
        // five-message thread.
        list(activity).getChildAt(1).performClick();
        AppHarness.waitFor(() -> list(activity).getChildCount() == 5 && ReflectionHelpers.getField(bridge, "threadChannel") != null);
        InternalChannel thread = ReflectionHelpers.getField(bridge, "threadChannel");
        // The thread channel's name carries tenant 7 and conversation 42.
        assertEquals("private-tenant.7.whatsapp-chat.42", thread.getName());
        thread.handleEvent(new PusherEvent("message.sent", thread.getName(), null, event(42, 900, "Can we meet at 5?")));
        AppHarness.waitFor(() -> list(activity).getChildCount() == 6);
        assertEquals("Can we meet at 5?", text(list(activity).getChildAt(5), R.id.nativeWaChatBody));

        // Message 502 is row 1, the outbound message, so its meta changes to Read.
        thread.handleEvent(new PusherEvent("message.status", thread.getName(), null,
                "{\"conversation_id\":42,\"message_id\":502,\"delivery_status\":\"read\"}"));
        AppHarness.waitFor(() -> text(list(activity).getChildAt(1), R.id.nativeWaChatMeta).endsWith("Read"));

        // One message sent on both channels reaches the thread once and the inbox once.
        List<String> heard = new CopyOnWriteArrayList<>();
        // A counting listener stands in for the activity, so every delivery from each channel is
        // recorded.
        NativeWhatsappChatRealtimeBridge.Listener counter = new NativeWhatsappChatRealtimeBridge.Listener() {
            @Override public void onInboxMessage(NativeWhatsappApiClient.Message m) { heard.add("inbox " + m.id); }
            @Override public void onThreadMessage(long id, NativeWhatsappApiClient.Message m) { heard.add("thread " + m.id); }
            @Override public void onMessageStatus(long id, long messageId, String status) { }
            @Override public void onConnectionChanged(boolean connected) { }
        };
        bridge.setListener(counter);
        // Message 901 arrives on both channels; the expected list shows the thread path and the
        // inbox path each fired exactly once, in that order.
        thread.handleEvent(new PusherEvent("message.sent", thread.getName(), null, event(42, 901, "See you")));
        inbox.handleEvent(new PusherEvent("message.sent", inbox.getName(), null, event(42, 901, "See you")));
        AppHarness.waitFor(() -> heard.size() >= 2);
        assertEquals(Arrays.asList("thread 901", "inbox 901"), heard);
        // The activity is restored as listener, so later events update the screen again.
        bridge.setListener(activity);

        // The thread channel's authorization fails once: the thread is subscribed again.
        ((PrivateChannelEventListener) thread.getEventListener()).onAuthenticationFailure("denied", null);
        // Success means a new channel object that is not the failed one; the next assertion checks
        // that it has the same name.
        AppHarness.waitFor(() -> ReflectionHelpers.getField(bridge, "threadChannel") != null
                && ReflectionHelpers.getField(bridge, "threadChannel") != thread);
        assertEquals(thread.getName(), ((InternalChannel) ReflectionHelpers.getField(bridge, "threadChannel")).getName());

        // Media on another host is fetched without the session cookie.
        List<String> cookies = new CopyOnWriteArrayList<>();
        // A second server on a free loopback port records the Cookie header of each request;
        // String.valueOf turns a missing header into the text null.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        other.start();
        // Message 902 is turned into an image whose media URL points at the second server.
        JSONObject image = new JSONObject(event(42, 902, ""));
        image.getJSONObject("message").put("attachment_type", "image")
                .put("media_url", "http://localhost:" + other.getAddress().getPort() + "/shop.png");
        // Events go to the new channel, since the failed one was replaced.
        InternalChannel resubscribed = ReflectionHelpers.getField(bridge, "threadChannel");
        resubscribed.handleEvent(new PusherEvent("message.sent", thread.getName(), null, image.toString()));
        try {
            AppHarness.waitFor(() -> !cookies.isEmpty());
        } finally {
            other.stop(0);
        }
        // The list of recorded cookies is the failure message.
        assertFalse(cookies.toString(), cookies.get(0).contains("telsarix_session"));

        // The inbox channel's authorization fails once: the inbox is subscribed again.
        ((PrivateChannelEventListener) inbox.getEventListener()).onAuthenticationFailure("denied", null);
        // As with the thread, success means a different channel object has replaced the failed
        // one.
        AppHarness.waitFor(() -> ReflectionHelpers.getField(bridge, "inboxChannel") != null
                && ReflectionHelpers.getField(bridge, "inboxChannel") != inbox);
    }

    /**
     * Builds a message.sent payload: one inbound message with the given id, conversation and body,
     * and a fixed timestamp.
     */
    private static String event(long conversationId, long id, String body) throws Exception {
        return new JSONObject().put("message", new JSONObject().put("id", id).put("conversation_id", conversationId)
                .put("direction", "inbound").put("body", body).put("created_at", "2025-01-11T10:00:00Z")).toString();
    }

    @Test
    public void signedOutScreenSaysSo() {
        // No signIn, so the cookies cleared in setUp leave this screen signed out: it shows the
        // notice and an empty list, and it stays open.
        NativeWhatsappActivity activity = open("openInbox", null);
        TextView notice = activity.findViewById(R.id.nativeWaChatNotice);
        AppHarness.waitFor(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.native_wa_chat_signed_out), notice.getText().toString());
        assertEquals(0, list(activity).getChildCount());
        assertFalse(activity.isFinishing());
    }
}
