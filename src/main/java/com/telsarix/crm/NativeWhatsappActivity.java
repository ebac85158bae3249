/*
 * Switches between the inbox and a single conversation inside one activity; screen and
 * conversationId say which is shown. Network calls run on a single-thread executor through runIo
 * and come back with runOnUiThread, so the conversation list, message list and status map are only
 * changed on the UI thread. Results for a thread check that the same thread is still open before
 * they touch views. The realtime bridge pushes inbox messages, thread messages, status changes and
 * connection state through the Listener methods; onResume attaches the bridge and tells it the
 * open thread, and onDestroy detaches it. The composer sends text or a recorded voice note, and
 * onSent folds the result into both the thread and the inbox.
 */
package com.telsarix.crm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Native WhatsApp screen: the inbox ("screen" inbox) or one conversation thread ("screen" thread,
 * "conversation_id"). Network work runs on one background thread; results return on the UI thread.
 */
public class NativeWhatsappActivity extends AppCompatActivity implements NativeWhatsappChatRealtimeBridge.Listener {
    /**
     * Matched in onRequestPermissionsResult to tell the microphone request apart from others.
     */
    private static final int REQUEST_RECORD_AUDIO = 9201;

    /**
     * A single thread means requests run one at a time, in the order they were submitted.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final List<NativeWhatsappApiClient.Conversation> conversations = new ArrayList<>();
    private final List<NativeWhatsappApiClient.Message> messages = new ArrayList<>();
    /**
     * Maps a message id to its time/status line, so a status update rewrites just that bubble.
     * Only ids above 0 are put here.
     */
    private final Map<Long, TextView> statusViews = new HashMap<>();
    private final NativeWhatsappVoiceRecorder recorder = new NativeWhatsappVoiceRecorder();

    private NativeWhatsappApiClient apiClient;
    private NativeWhatsappChatRealtimeBridge bridge;
    private TextView titleView;
    private TextView subtitleView;
    private TextView liveView;
    private TextView noticeView;
    private ImageButton callButton;
    private ScrollView scrollView;
    private LinearLayout listContainer;
    private View composer;
    private EditText input;
    private ImageButton micButton;

    /**
     * Either "inbox" or "thread"; isThread tests it.
     */
    private String screen = "inbox";
    private long conversationId;
    /**
     * Decides whether back returns to the inbox or closes the activity.
     */
    private boolean openedFromInbox;
    private String contactName = "";
    private String contactPhone = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_whatsapp);
        apiClient = new NativeWhatsappApiClient(this);
        bridge = NativeWhatsappChatRealtimeBridge.getInstance(this);

        titleView = findViewById(R.id.nativeWaChatTitle);
        subtitleView = findViewById(R.id.nativeWaChatSubtitle);
        liveView = findViewById(R.id.nativeWaChatLive);
        noticeView = findViewById(R.id.nativeWaChatNotice);
        callButton = findViewById(R.id.nativeWaChatCall);
        scrollView = findViewById(R.id.nativeWaChatScroll);
        listContainer = findViewById(R.id.nativeWaChatList);
        composer = findViewById(R.id.nativeWaChatComposer);
        input = findViewById(R.id.nativeWaChatInput);
        micButton = findViewById(R.id.nativeWaChatMic);

        findViewById(R.id.nativeWaChatBack).setOnClickListener(v -> goBack());
        callButton.setOnClickListener(v -> openCall());
        findViewById(R.id.nativeWaChatSend).setOnClickListener(v -> sendText());
        micButton.setOnClickListener(v -> toggleRecording());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
        // Sets the live/offline label from the bridge's current state before the listener is
        // attached in onResume.
        onConnectionChanged(bridge.isConnected());
        applyIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached again on every resume, together with the thread currently open;
        // 0 means none.
        bridge.setListener(this);
        bridge.ensureStarted();
        bridge.setActiveThread(isThread() ? conversationId : 0L);
    }

    @Override
    protected void onDestroy() {
        // The listener is detached and the active thread reset before the executor stops.
        bridge.clearListener(this);
        bridge.setActiveThread(0L);
        recorder.stopAndDiscard();
        NativeWhatsappInlineAudio.stop();
        // After shutdown, runIo drops new work instead of letting execute throw.
        ioExecutor.shutdown();
        super.onDestroy();
    }

    /** Runs work off the main thread; the media helpers use it too. */
    void runIo(Runnable work) {
        // Once the activity is destroyed, late callbacks that reach this are ignored.
        if (!ioExecutor.isShutdown()) {
            ioExecutor.execute(work);
        }
    }

    private void applyIntent(Intent intent) {
        // The id can arrive as a long or an int extra. getLongExtra gives the default for an int
        // extra, hence the second read.
        long id = intent.getLongExtra("conversation_id", 0L);
        if (id <= 0) {
            id = intent.getIntExtra("conversation_id", 0);
        }
        // A thread needs both screen "thread" and a positive id; anything else shows the inbox.
        if ("thread".equals(intent.getStringExtra("screen")) && id > 0) {
            showThread(id, false);
        } else {
            showInbox();
        }
    }

    private boolean isThread() {
        return "thread".equals(screen);
    }

    private void goBack() {
        // Leaving while recording discards the recording and resets the mic icon.
        if (recorder.isRecording()) {
            recorder.stopAndDiscard();
            micButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        }
        // A thread opened from the inbox row goes back to the inbox. A thread opened directly by
        // an intent closes the activity.
        if (isThread() && openedFromInbox) {
            showInbox();
        } else {
            finish();
        }
    }

    // ---- Inbox ----

    private void showInbox() {
        screen = "inbox";
        conversationId = 0L;
        // Stops any inline voice playback when the inbox is shown.
        NativeWhatsappInlineAudio.stop();
        titleView.setText(R.string.native_wa_chat_inbox_title);
        subtitleView.setText(R.string.native_wa_chat_inbox_subtitle);
        callButton.setVisibility(View.GONE);
        composer.setVisibility(View.GONE);
        bridge.setActiveThread(0L);
        // Draws the cached list at once, then refreshes it from the server.
        renderInbox();
        loadInbox();
    }

    private void loadInbox() {
        runIo(() -> {
            try {
                List<NativeWhatsappApiClient.Conversation> list = apiClient.fetchConversations();
                runOnUiThread(() -> {
                    conversations.clear();
                    conversations.addAll(list);
                    noticeView.setVisibility(View.GONE);
                    // If a thread was opened meanwhile, the list is updated but not drawn until
                    // the inbox is shown again.
                    if (!isThread()) {
                        renderInbox();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> showError(e));
            }
        });
    }

    private void renderInbox() {
        // Rebuilds every row from scratch, in list order.
        listContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (NativeWhatsappApiClient.Conversation conversation : conversations) {
            View row = inflater.inflate(R.layout.item_native_wa_chat_conversation, listContainer, false);
            ((TextView) row.findViewById(R.id.nativeWaChatRowName)).setText(conversation.displayName());
            ((TextView) row.findViewById(R.id.nativeWaChatRowLast)).setText(conversation.lastMessage);
            ((TextView) row.findViewById(R.id.nativeWaChatRowTime)).setText(shortTime(conversation.lastMessageAt));
            TextView unread = row.findViewById(R.id.nativeWaChatRowUnread);
            unread.setText(String.valueOf(conversation.unreadCount));
            unread.setVisibility(conversation.unreadCount > 0 ? View.VISIBLE : View.GONE);
            final long id = conversation.id;
            // Marks the thread as opened from the inbox, so back returns here.
            row.setOnClickListener(v -> showThread(id, true));
            listContainer.addView(row);
        }
    }

    private NativeWhatsappApiClient.Conversation findConversation(long id) {
        for (NativeWhatsappApiClient.Conversation conversation : conversations) {
            if (conversation.id == id) {
                return conversation;
            }
        }
        return null;
    }

    // ---- Thread ----

    private void showThread(long id, boolean fromInbox) {
        screen = "thread";
        conversationId = id;
        openedFromInbox = fromInbox;
        messages.clear();
        statusViews.clear();
        listContainer.removeAllViews();
        NativeWhatsappApiClient.Conversation known = findConversation(id);
        if (known != null) {
            // The unread count is reset locally as soon as the thread opens.
            known.unreadCount = 0;
            bindHeader(known.name, known.phone);
        } else {
            // An id not in the cached inbox gets a blank header until the fetch fills it in.
            bindHeader("", "");
        }
        callButton.setVisibility(View.VISIBLE);
        composer.setVisibility(View.VISIBLE);
        bridge.setActiveThread(id);
        runIo(() -> {
            try {
                NativeWhatsappApiClient.ConversationThread thread = apiClient.fetchMessages(id);
                runOnUiThread(() -> {
                    // Drops stale results. If thread 5 is opened and then thread 7 before 5
                    // answers, the reply for 5 is ignored.
                    if (!isThread() || conversationId != id) {
                        return;
                    }
                    noticeView.setVisibility(View.GONE);
                    bindHeader(thread.conversation.name, thread.conversation.phone);
                    // The fetched list replaces whatever was shown, including bubbles added while
                    // the fetch ran.
                    messages.clear();
                    statusViews.clear();
                    listContainer.removeAllViews();
                    for (NativeWhatsappApiClient.Message message : thread.messages) {
                        appendMessage(message);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> showError(e));
            }
        });
    }

    private void bindHeader(String name, String phone) {
        contactName = NativeWhatsappTextUtil.sanitize(name);
        contactPhone = NativeWhatsappTextUtil.sanitize(phone);
        // The title falls back from name to phone, and to the inbox title when both are empty.
        titleView.setText(contactName.isEmpty() ? (contactPhone.isEmpty() ? getString(R.string.native_wa_chat_inbox_title) : contactPhone) : contactName);
        subtitleView.setText(contactPhone);
    }

    private void openCall() {
        Intent intent = new Intent(this, NativeWhatsappCallActivity.class);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("contact_name", contactName);
        intent.putExtra("contact_phone", contactPhone);
        startActivity(intent);
    }

    /** Adds a bubble unless a message with the same id is already shown. */
    private void appendMessage(NativeWhatsappApiClient.Message message) {
        // Duplicates are checked only for positive ids; a message with id 0 or below is always
        // added.
        if (message.id > 0) {
            for (NativeWhatsappApiClient.Message shown : messages) {
                if (shown.id == message.id) {
                    return;
                }
            }
        }
        messages.add(message);
        listContainer.addView(buildBubble(message));
        // The scroll is posted so that it runs after the new bubble is laid out.
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    private View buildBubble(NativeWhatsappApiClient.Message message) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_native_wa_chat_message, listContainer, false);
        boolean outgoing = message.isOutgoing();
        ((LinearLayout) row).setGravity(outgoing ? Gravity.END : Gravity.START);
        View bubble = row.findViewById(R.id.nativeWaChatBubble);
        bubble.setBackgroundResource(outgoing ? R.drawable.bg_native_wa_chat_bubble_out : R.drawable.bg_native_wa_chat_bubble_in);
        TextView label = row.findViewById(R.id.nativeWaChatAttachmentLabel);
        ImageView image = row.findViewById(R.id.nativeWaChatImage);
        ImageButton play = row.findViewById(R.id.nativeWaChatPlay);
        TextView body = row.findViewById(R.id.nativeWaChatBody);
        TextView meta = row.findViewById(R.id.nativeWaChatMeta);

        String type = attachmentType(message);
        String fileName = message.fileName;
        if (!type.isEmpty()) {
            label.setVisibility(View.VISIBLE);
            NativeWhatsappMediaHelper.bindAttachmentTypeLabel(label, type, fileName);
            switch (type) {
                case "image":
                case "sticker":
                    image.setVisibility(View.VISIBLE);
                    NativeWhatsappMediaHelper.loadImage(this, apiClient, image, message.mediaUrl);
                    image.setOnClickListener(v -> NativeWhatsappMediaViewer.show(this, apiClient, message.mediaUrl, type, fileName));
                    break;
                case "video":
                    label.setOnClickListener(v -> NativeWhatsappMediaViewer.show(this, apiClient, message.mediaUrl, "video", fileName));
                    break;
                case "audio":
                    play.setVisibility(View.VISIBLE);
                    // A voice note without a file name is played as "voice-<id>.m4a", for example
                    // "voice-42.m4a" for id 42.
                    String audioName = fileName.isEmpty() ? "voice-" + message.id + ".m4a" : fileName;
                    play.setOnClickListener(v -> NativeWhatsappInlineAudio.toggle(this, apiClient, play, message.mediaUrl, audioName));
                    break;
                // Documents and any other type open in an outside app.
                default:
                    label.setOnClickListener(v -> NativeWhatsappMediaHelper.openExternal(this, apiClient, message.mediaUrl));
                    break;
            }
        }

        String text = NativeWhatsappTextUtil.displayBody(message.body);
        // Hides the body when the helper judges it to be only the attachment placeholder text.
        if (!type.isEmpty() && NativeWhatsappTextUtil.shouldHideAttachmentBody(message.body, message.caption, type, placeholder(type))) {
            text = "";
        }
        String caption = NativeWhatsappTextUtil.sanitize(message.caption);
        // A caption is added on a new line unless it equals the body. Body "hi" and caption "pic"
        // give "hi\npic".
        if (!caption.isEmpty() && !caption.equals(text)) {
            text = text.isEmpty() ? caption : text + "\n" + caption;
        }
        body.setText(text);
        body.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        meta.setText(metaText(message));
        if (message.id > 0) {
            statusViews.put(message.id, meta);
        }
        return row;
    }

    /**
     * Resolves the type in this order: attachmentType, then messageType if it is one of the five
     * media names, then a guess from the body, then a guess from the file name. "" means plain
     * text.
     */
    private static String attachmentType(NativeWhatsappApiClient.Message message) {
        String type = message.attachmentType.toLowerCase(Locale.US);
        if (type.isEmpty()) {
            String messageType = message.messageType.toLowerCase(Locale.US);
            // matches tests the whole string, so "image/png" does not count.
            if (messageType.matches("image|sticker|video|audio|document")) {
                type = messageType;
            }
        }
        if (type.isEmpty()) {
            type = NativeWhatsappTextUtil.inferAttachmentTypeFromBody(message.body);
        }
        if (type.isEmpty()) {
            type = NativeWhatsappTextUtil.inferAttachmentTypeFromFileName(message.fileName);
        }
        return type;
    }

    private static String placeholder(String type) {
        switch (type) {
            case "image":
                return "[Image]";
            case "video":
                return "[Video]";
            case "audio":
                return "[Voice message]";
            case "sticker":
                return "[Sticker]";
            default:
                // Documents and any unknown type share this placeholder.
                return "[Document]";
        }
    }

    private String metaText(NativeWhatsappApiClient.Message message) {
        String time = shortTime(message.createdAt);
        if (!message.isOutgoing() || message.status.isEmpty()) {
            return time;
        }
        // The status gets a leading capital: "DELIVERED" becomes "Delivered", shown as "10:15 ·
        // Delivered".
        String status = message.status.substring(0, 1).toUpperCase(Locale.US) + message.status.substring(1).toLowerCase(Locale.US);
        return time.isEmpty() ? status : time + " · " + status;
    }

    private static String shortTime(String value) {
        String text = NativeWhatsappTextUtil.sanitize(value);
        int t = text.indexOf('T');
        // When a 'T' is followed by at least five characters, those five are returned, so
        // "…T10:15:30" gives "10:15". Any other value is returned sanitized as it is.
        if (t > 0 && text.length() >= t + 6) {
            return text.substring(t + 1, t + 6);
        }
        return text;
    }

    // ---- Composer ----

    private void sendText() {
        String text = input.getText().toString().trim();
        // Ignored on the inbox screen or when the input is blank after trimming.
        if (text.isEmpty() || !isThread()) {
            return;
        }
        // The id is captured, so the reply goes to the thread it was sent from even if the user
        // switches threads.
        long id = conversationId;
        // The input is cleared before sending and the text restored if the send fails.
        input.setText("");
        runIo(() -> {
            try {
                NativeWhatsappApiClient.Message sent = apiClient.sendText(id, text);
                runOnUiThread(() -> onSent(id, sent));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    input.setText(text);
                    showError(e);
                });
            }
        });
    }

    private void onSent(long id, NativeWhatsappApiClient.Message sent) {
        // Fills in the conversation id when the server reply lacks one, so onInboxMessage can find
        // the inbox row.
        if (sent.conversationId <= 0) {
            sent.conversationId = id;
        }
        if (isThread() && conversationId == id) {
            appendMessage(sent);
        }
        // The inbox preview and order update even when a different thread is open.
        onInboxMessage(sent);
    }

    private void toggleRecording() {
        if (recorder.isRecording()) {
            // A null file means the recording failed and nothing is sent.
            File file = recorder.stopAndRelease();
            micButton.setImageResource(android.R.drawable.ic_btn_speak_now);
            if (file == null) {
                toast(getString(R.string.native_wa_chat_record_failed));
                return;
            }
            long id = conversationId;
            runIo(() -> {
                try {
                    NativeWhatsappApiClient.Message sent = apiClient.sendVoiceNote(id, file);
                    runOnUiThread(() -> onSent(id, sent));
                } catch (Exception e) {
                    runOnUiThread(() -> showError(e));
                }
            });
            return;
        }
        // Without microphone permission the request is made, and recording starts later from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        startRecording();
    }

    private void startRecording() {
        try {
            recorder.start(this);
            micButton.setImageResource(android.R.drawable.ic_media_pause);
            toast(getString(R.string.native_wa_chat_recording));
        } catch (Exception e) {
            // Discards a recorder that failed part way through starting, so the next tap starts
            // fresh.
            recorder.stopAndDiscard();
            toast(getString(R.string.native_wa_chat_record_failed));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_RECORD_AUDIO) {
            return;
        }
        // An empty result, as when the dialog is cancelled, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            toast(getString(R.string.native_wa_chat_mic_denied));
        }
    }

    // ---- Realtime ----

    @Override
    public void onInboxMessage(NativeWhatsappApiClient.Message message) {
        NativeWhatsappApiClient.Conversation conversation = findConversation(message.conversationId);
        // A message for an unknown conversation reloads the whole inbox instead of adding a row.
        if (conversation == null) {
            loadInbox();
            return;
        }
        String preview = NativeWhatsappTextUtil.displayBody(message.body);
        // An empty preview shows the type placeholder, so a voice note with no body reads "[Voice
        // message]".
        conversation.lastMessage = preview.isEmpty() ? placeholder(attachmentType(message)) : preview;
        conversation.lastMessageAt = message.createdAt;
        // Unread counts rise only for incoming messages outside the thread that is open.
        if (!message.isOutgoing() && !(isThread() && conversationId == conversation.id)) {
            conversation.unreadCount++;
        }
        // Moves the conversation to the top, ahead of the others.
        conversations.remove(conversation);
        conversations.add(0, conversation);
        if (!isThread()) {
            renderInbox();
        }
    }

    @Override
    public void onThreadMessage(long id, NativeWhatsappApiClient.Message message) {
        // Messages for threads that are not open are ignored here; onInboxMessage keeps the inbox
        // current.
        if (isThread() && conversationId == id) {
            appendMessage(message);
        }
    }

    @Override
    public void onMessageStatus(long id, long messageId, String status) {
        if (!isThread() || conversationId != id) {
            return;
        }
        // Updates the stored status and redraws the line, so metaText shows the new status.
        for (NativeWhatsappApiClient.Message message : messages) {
            if (message.id == messageId) {
                message.status = status;
                TextView meta = statusViews.get(messageId);
                if (meta != null) {
                    meta.setText(metaText(message));
                }
            }
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        liveView.setText(connected ? R.string.native_wa_chat_live : R.string.native_wa_chat_offline);
        liveView.setTextColor(ContextCompat.getColor(this, connected ? R.color.native_wa_chat_live : R.color.native_wa_chat_offline));
    }

    // ---- Errors ----

    private void showError(Exception e) {
        String message;
        // A signed-out API error gets its own message, whatever text the exception carries.
        if (e instanceof NativeWhatsappApiClient.ApiException && ((NativeWhatsappApiClient.ApiException) e).isSignedOut()) {
            message = getString(R.string.native_wa_chat_signed_out);
        } else {
            // A null or blank exception message falls back to the generic network error.
            message = e.getMessage() == null || e.getMessage().trim().isEmpty()
                    ? getString(R.string.native_wa_chat_network_error)
                    : e.getMessage();
        }
        // The error stays on screen in the notice view until a later successful load hides it.
        noticeView.setText(message);
        noticeView.setVisibility(View.VISIBLE);
        toast(message);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
