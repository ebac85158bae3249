/*
 * Maintains one Pusher connection for WhatsApp chat. It always holds the tenant's inbox channel,
 * plus a channel for the one conversation currently open. Parsed messages, delivery statuses and
 * connection changes go to a single weakly held Listener, always posted to the main thread.
 * ensureStarted, setActiveThread and disconnect only queue work on a single-thread executor.
 * There, connectIfNeeded fetches the realtime session and reuses the connection when the key,
 * tenant and inbox name are unchanged; otherwise it tears the connection down, rebuilds it and
 * resubscribes the active thread. Channel callbacks parse event JSON and post results to the main
 * handler, and authentication failures queue a reconnect back onto the executor.
 */
package com.telsarix.crm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeWhatsappChatRealtimeBridge {
    private static final String TAG = "WaChatRealtime";
    private static final String EVENT_MESSAGE_SENT = "message.sent";
    private static final String EVENT_MESSAGE_STATUS = "message.status";
    private static NativeWhatsappChatRealtimeBridge instance;

    /**
     * Created once, from the application context; later calls return the same instance and do not
     * use their argument.
     */
    static synchronized NativeWhatsappChatRealtimeBridge getInstance(Context context) {
        if (instance == null) {
            instance = new NativeWhatsappChatRealtimeBridge(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Every callback is posted through mainHandler, so implementations run on the main thread.
     */
    interface Listener {
        void onInboxMessage(NativeWhatsappApiClient.Message message);

        void onThreadMessage(long conversationId, NativeWhatsappApiClient.Message message);

        void onMessageStatus(long conversationId, long messageId, String status);

        void onConnectionChanged(boolean connected);
    }

    private final Context appContext;
    private final NativeWhatsappApiClient apiClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    private Pusher pusher;
    private PrivateChannel inboxChannel;
    private PrivateChannel threadChannel;
    /**
     * Held weakly, so a registered screen that never calls clearListener can still be
     * garbage-collected; events are dropped while the reference is empty.
     */
    private WeakReference<Listener> listenerRef = new WeakReference<>(null);
    private String inboxChannelName = "";
    private String threadChannelName = "";
    /**
     * Id of the open conversation whose thread channel should be kept subscribed; 0 means none.
     * The executor writes it, and handleMessageEvent reads it on the main thread.
     */
    private long activeThreadConversationId = 0L;
    private String currentKey = "";
    private long currentTenantId = 0L;
    /**
     * Volatile because isConnected may read it on a different thread from the ones that write it
     * through setConnected.
     */
    private volatile boolean connected = false;

    private NativeWhatsappChatRealtimeBridge(Context context) {
        appContext = context;
        apiClient = new NativeWhatsappApiClient(context);
    }

    void setListener(Listener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    void clearListener(Listener listener) {
        // Clears only when the caller is the listener currently registered, so a screen that
        // leaves after another has registered does not remove the newer one.
        if (listenerRef.get() == listener) {
            listenerRef = new WeakReference<>(null);
        }
    }

    boolean isConnected() {
        return connected;
    }

    void ensureStarted() {
        ioExecutor.execute(this::connectIfNeeded);
    }

    /**
     * A zero or negative id closes the thread channel and forgets the thread. The same id with a
     * live channel does nothing. Otherwise the id is recorded and connectIfNeeded runs, which
     * subscribes the thread itself. The direct subscribe afterwards then returns early because the
     * name already matches.
     */
    void setActiveThread(long conversationId) {
        ioExecutor.execute(
                () -> {
                    if (conversationId <= 0) {
                        unsubscribeThreadChannel();
                        activeThreadConversationId = 0L;
                        return;
                    }
                    if (activeThreadConversationId == conversationId && threadChannel != null) {
                        return;
                    }
                    activeThreadConversationId = conversationId;
                    connectIfNeeded();
                    subscribeThreadChannel(conversationId);
                });
    }

    /**
     * Same teardown as tearDownConnection, but it also forgets the active thread, so a later
     * ensureStarted does not reopen that conversation.
     */
    void disconnect() {
        ioExecutor.execute(
                () -> {
                    unsubscribeThreadChannel();
                    unsubscribeInboxChannel();
                    activeThreadConversationId = 0L;
                    if (pusher != null) {
                        try {
                            pusher.disconnect();
                        } catch (Exception ignore) {
                        }
                    }
                    pusher = null;
                    currentKey = "";
                    currentTenantId = 0L;
                    setConnected(false);
                });
    }

    private void connectIfNeeded() {
        try {
            NativeWhatsappApiClient.RealtimeSession session = apiClient.fetchRealtimeSession();
            // If any prerequisite is missing, the whole connection is torn down. The prerequisites
            // are a session, being authenticated, realtime enabled, a positive tenant id and a
            // non-blank key.
            if (session == null
                    || !session.authenticated
                    || !session.realtimeEnabled
                    || session.tenantId <= 0
                    || session.pusherKey == null
                    || session.pusherKey.trim().isEmpty()) {
                tearDownConnection();
                return;
            }

            // For example, tenant 42 gives "private-tenant.42.whatsapp-chat.inbox".
            String channelName = "private-tenant." + session.tenantId + ".whatsapp-chat.inbox";
            if (pusher != null
                    && channelName.equals(inboxChannelName)
                    && session.pusherKey.equals(currentKey)
                    && session.tenantId == currentTenantId) {
                // The connection is reused, but the active thread is subscribed again. This
                // matters when its channel was cleared, as the thread auth-failure handler does.
                if (activeThreadConversationId > 0) {
                    subscribeThreadChannel(activeThreadConversationId);
                }
                return;
            }

            // The session differs from the live connection (or none exists), so everything is
            // dropped before rebuilding.
            tearDownConnection();

            String authUrl = session.authUrl;
            if (authUrl == null || authUrl.trim().isEmpty()) {
                authUrl = "/broadcasting/auth";
            } else {
                authUrl = authUrl.trim();
            }
            if (!authUrl.startsWith("http://") && !authUrl.startsWith("https://")) {
                authUrl = apiClient.getBaseUrl() + authUrl;
            }

            HttpAuthorizer authorizer = new HttpAuthorizer(authUrl);
            authorizer.setHeaders(apiClient.buildRealtimeAuthHeaders());

            PusherOptions options = new PusherOptions();
            options.setUseTLS(true);
            if (session.pusherCluster != null && !session.pusherCluster.trim().isEmpty()) {
                options.setCluster(session.pusherCluster.trim());
            }
            options.setAuthorizer(authorizer);

            pusher = new Pusher(session.pusherKey.trim(), options);
            // The trimmed key, tenant and inbox name are recorded before connecting; the reuse
            // check above compares against them.
            currentKey = session.pusherKey.trim();
            currentTenantId = session.tenantId;
            inboxChannelName = channelName;

            pusher.connect(
                    new ConnectionEventListener() {
                        @Override
                        public void onConnectionStateChange(ConnectionStateChange change) {
                            // Only the CONNECTED state counts as connected; every other state,
                            // including connecting, reports false.
                            boolean nextConnected = change.getCurrentState() == ConnectionState.CONNECTED;
                            Log.d(
                                    TAG,
                                    "Pusher state: "
                                            + change.getPreviousState()
                                            + " -> "
                                            + change.getCurrentState());
                            setConnected(nextConnected);
                        }

                        @Override
                        public void onError(String message, String code, Exception e) {
                            Log.w(TAG, "Pusher error: " + message + " / " + code, e);
                            setConnected(false);
                        }
                    },
                    ConnectionState.ALL);

            // The inbox binds only message.sent; its events reach handleMessageEvent with
            // fromThread false, so they go to onInboxMessage.
            inboxChannel = pusher.subscribePrivate(inboxChannelName, createChannelListener("inbox"), EVENT_MESSAGE_SENT);
            if (activeThreadConversationId > 0) {
                subscribeThreadChannel(activeThreadConversationId);
            }
        } catch (Exception e) {
            // On any failure nothing half-built is kept: both channels and the client are dropped
            // and the listener is told it is disconnected.
            Log.w(TAG, "Chat realtime connect failed", e);
            tearDownConnection();
        }
    }

    /**
     * The scope string only labels log lines; this listener serves the inbox channel.
     */
    private PrivateChannelEventListener createChannelListener(final String scope) {
        return new PrivateChannelEventListener() {
            @Override
            public void onAuthenticationFailure(String message, Exception e) {
                Log.w(TAG, "Pusher auth failure (" + scope + "): " + message, e);
                setConnected(false);
                // Re-checks the session on the executor. The failed inbox no longer counts as
                // subscribed, so the connection is rebuilt with a fresh inbox and thread.
                ioExecutor.execute(() -> {
                    inboxChannelName = "";
                    connectIfNeeded();
                });
            }

            @Override
            public void onSubscriptionSucceeded(String channelName) {
                Log.d(TAG, "Subscribed to " + channelName);
                // A successful subscription also marks the bridge connected, even if the
                // connection listener has not yet reported CONNECTED.
                setConnected(true);
            }

            @Override
            public void onEvent(PusherEvent event) {
                handleMessageEvent(event != null ? event.getData() : null, false);
            }
        };
    }

    private void subscribeThreadChannel(long conversationId) {
        // Needs a live client, a known tenant and a positive conversation. For example, tenant 42
        // and conversation 7 give "private-tenant.42.whatsapp-chat.7".
        if (pusher == null || currentTenantId <= 0 || conversationId <= 0) {
            return;
        }
        String channelName = "private-tenant." + currentTenantId + ".whatsapp-chat." + conversationId;
        // Already subscribed under this exact name, so nothing changes. Otherwise the old thread
        // channel is dropped first, so at most one thread channel is held.
        if (threadChannel != null && channelName.equals(threadChannelName)) {
            return;
        }
        unsubscribeThreadChannel();
        threadChannelName = channelName;
        // Thread channels bind both message.sent and message.status, unlike the inbox.
        threadChannel =
                pusher.subscribePrivate(
                        threadChannelName,
                        createThreadChannelListener(),
                        EVENT_MESSAGE_SENT,
                        EVENT_MESSAGE_STATUS);
    }

    private void unsubscribeThreadChannel() {
        // Unsubscribe errors are ignored, and the fields are cleared regardless so the next
        // subscribe starts fresh.
        if (pusher != null && threadChannelName != null && !threadChannelName.isEmpty()) {
            try {
                pusher.unsubscribe(threadChannelName);
            } catch (Exception ignore) {
            }
        }
        threadChannel = null;
        threadChannelName = "";
    }

    private void unsubscribeInboxChannel() {
        // Clearing inboxChannelName here makes the reuse check in connectIfNeeded fail, so the
        // next call rebuilds.
        if (pusher != null && inboxChannelName != null && !inboxChannelName.isEmpty()) {
            try {
                pusher.unsubscribe(inboxChannelName);
            } catch (Exception ignore) {
            }
        }
        inboxChannel = null;
        inboxChannelName = "";
    }

    /**
     * Unlike disconnect, this keeps activeThreadConversationId, so a later rebuild in
     * connectIfNeeded resubscribes the open thread.
     */
    private void tearDownConnection() {
        unsubscribeThreadChannel();
        unsubscribeInboxChannel();
        if (pusher != null) {
            try {
                pusher.disconnect();
            } catch (Exception ignore) {
            }
        }
        pusher = null;
        currentKey = "";
        currentTenantId = 0L;
        setConnected(false);
    }

    private PrivateChannelEventListener createThreadChannelListener() {
        return new PrivateChannelEventListener() {
            @Override
            public void onAuthenticationFailure(String message, Exception e) {
                Log.w(TAG, "Pusher auth failure (thread): " + message, e);
                setConnected(false);
                // The failed channel no longer counts as subscribed, so the thread is subscribed again.
                ioExecutor.execute(() -> {
                    threadChannel = null;
                    connectIfNeeded();
                });
            }

            @Override
            public void onSubscriptionSucceeded(String channelName) {
                Log.d(TAG, "Subscribed to " + channelName);
                setConnected(true);
            }

            @Override
            public void onEvent(PusherEvent event) {
                String eventName = event != null ? event.getEventName() : null;
                // Status events go to handleStatusEvent and any other named event is treated as a
                // message; an event with no name is dropped.
                if (EVENT_MESSAGE_STATUS.equals(eventName)) {
                    handleStatusEvent(event != null ? event.getData() : null);
                } else if (eventName != null) {
                    handleMessageEvent(event != null ? event.getData() : null, true);
                }
            }
        };
    }

    /**
     * Blank input throws IllegalArgumentException, and callers catch it and log it.
     */
    private JSONObject parseEventJson(String eventData) throws Exception {
        String normalized = eventData == null ? "" : eventData.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Empty event payload");
        }
        // A payload may arrive as a JSON string that holds the encoded object.
        if (normalized.startsWith("\"")) {
            // Wrapping the quoted text as the value of a "payload" key lets the JSON parser undo
            // one level of string escaping. optString then returns the inner object text for the
            // final parse.
            JSONObject quotedWrapper = new JSONObject("{\"payload\":" + normalized + "}");
            normalized = quotedWrapper.optString("payload", normalized);
        }
        return new JSONObject(normalized);
    }

    private void handleStatusEvent(String eventData) {
        if (eventData == null || eventData.trim().isEmpty()) {
            return;
        }
        try {
            JSONObject payload = parseEventJson(eventData);
            final long conversationId = payload.optLong("conversation_id", 0L);
            final long messageId = payload.optLong("message_id", 0L);
            // delivery_status takes precedence over status. For example,
            // {"conversation_id":5,"message_id":9,"status":"read"} yields status "read".
            final String status =
                    payload.optString("delivery_status", payload.optString("status", ""));
            // Events with a non-positive conversation id or message id, or with a blank status,
            // are dropped.
            if (conversationId <= 0 || messageId <= 0 || status.trim().isEmpty()) {
                return;
            }

            mainHandler.post(
                    () -> {
                        // The listener is looked up when the post runs, so one that was cleared or
                        // collected in between receives nothing.
                        Listener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onMessageStatus(conversationId, messageId, status.trim());
                        }
                    });
        } catch (Exception e) {
            Log.w(TAG, "Could not parse WhatsApp status event", e);
        }
    }

    private void handleMessageEvent(String eventData, boolean fromThread) {
        if (eventData == null || eventData.trim().isEmpty()) {
            return;
        }
        try {
            JSONObject payload = parseEventJson(eventData);
            JSONObject messageJson = payload.optJSONObject("message");
            if (messageJson == null) {
                return;
            }
            NativeWhatsappApiClient.Message message = apiClient.parseBroadcastMessage(messageJson);
            // Only messages that parse to a positive id are delivered.
            if (message == null || message.id <= 0) {
                return;
            }
            final long conversationId = messageJson.optLong("conversation_id", 0L);
            // The conversation_id inside the message JSON is used when positive; otherwise the
            // parsed message's own conversationId is used. For example, 0 and 12 give 12.
            final long resolvedConversationId =
                    conversationId <= 0 && message.conversationId > 0 ? message.conversationId : conversationId;

            mainHandler.post(
                    () -> {
                        Listener listener = listenerRef.get();
                        if (listener == null) {
                            return;
                        }
                        // The server sends a message for the open thread on both channels: the
                        // thread channel's copy reaches onThreadMessage, the inbox's onInboxMessage.
                        if (fromThread && resolvedConversationId > 0
                                && resolvedConversationId == activeThreadConversationId) {
                            listener.onThreadMessage(resolvedConversationId, message);
                        }
                        if (!fromThread) {
                            listener.onInboxMessage(message);
                        }
                    });
        } catch (Exception e) {
            Log.w(TAG, "Could not parse WhatsApp chat event", e);
        }
    }

    private void setConnected(boolean nextConnected) {
        // Only real changes are reported, so repeated states post nothing.
        if (connected == nextConnected) {
            return;
        }
        connected = nextConnected;
        // The new value is captured in the post, so the listener receives the state as it was set
        // here.
        mainHandler.post(
                () -> {
                    Listener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onConnectionChanged(nextConnected);
                    }
                });
    }
}
