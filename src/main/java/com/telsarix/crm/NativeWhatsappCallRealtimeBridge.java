/*
 * Keeps one process-wide Pusher connection subscribed to a tenant's private WhatsApp call channel.
 * Each "call.signaled" event on that channel is passed to
 * NativeWhatsappCallActivity.dispatchSignal. ensureStarted queues its work on a single-thread
 * executor. That work fetches the realtime session from NativeWhatsappApiClient and tears the
 * connection down when realtime is unavailable. It keeps the current connection when the key,
 * tenant and channel are unchanged, and otherwise rebuilds the client with an HTTP authorizer. The
 * fields pusher, privateChannel and the current* values describe the live connection, and
 * disconnect resets them together.
 */
package com.telsarix.crm;

import android.content.Context;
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

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeWhatsappCallRealtimeBridge {
    private static final String TAG = "WaCallRealtime";
    private static NativeWhatsappCallRealtimeBridge instance;

    /**
     * Created once, from the application context rather than the caller's context; later calls
     * return the same instance and do not use their argument.
     */
    static synchronized NativeWhatsappCallRealtimeBridge getInstance(Context context) {
        if (instance == null) {
            instance = new NativeWhatsappCallRealtimeBridge(context.getApplicationContext());
        }
        return instance;
    }

    private final Context appContext;
    private final NativeWhatsappApiClient apiClient;
    /**
     * One worker thread, so session fetches and connection rebuilds queued by repeated
     * ensureStarted calls run one after another rather than at the same time.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    private Pusher pusher;
    private PrivateChannel privateChannel;
    /**
     * Identity of the live connection: empty strings and 0 mean none. ensureStarted compares a new
     * session against these values to decide whether to rebuild.
     */
    private String currentChannelName = "";
    private long currentTenantId = 0L;
    private String currentKey = "";

    private NativeWhatsappCallRealtimeBridge(Context context) {
        appContext = context;
        apiClient = new NativeWhatsappApiClient(context);
    }

    void ensureStarted() {
        ioExecutor.execute(
                () -> {
                    try {
                        NativeWhatsappApiClient.RealtimeSession session = apiClient.fetchRealtimeSession();
                        // If any prerequisite is missing, an existing connection is dropped rather
                        // than left open. The prerequisites are a session, being authenticated,
                        // realtime enabled, a positive tenant id and a non-blank key.
                        if (session == null
                                || !session.authenticated
                                || !session.realtimeEnabled
                                || session.tenantId <= 0
                                || session.pusherKey == null
                                || session.pusherKey.trim().isEmpty()) {
                            disconnect();
                            return;
                        }

                        // For example, tenant 42 gives "private-tenant.42.whatsapp-call".
                        String channelName = "private-tenant." + session.tenantId + ".whatsapp-call";
                        // The live client already matches this channel, key and tenant, so nothing
                        // is rebuilt.
                        if (pusher != null
                                && channelName.equals(currentChannelName)
                                && session.pusherKey.equals(currentKey)
                                && session.tenantId == currentTenantId) {
                            return;
                        }

                        disconnect();

                        String authUrl = session.authUrl;
                        if (authUrl == null || authUrl.trim().isEmpty()) {
                            authUrl = "/broadcasting/auth";
                        } else {
                            authUrl = authUrl.trim();
                        }
                        if (!authUrl.startsWith("http://") && !authUrl.startsWith("https://")) {
                            authUrl = apiClient.getBaseUrl() + authUrl;
                        }

                        // The private-channel subscription is authorised by a request to this URL
                        // carrying the API client's realtime auth headers.
                        HttpAuthorizer authorizer = new HttpAuthorizer(authUrl);
                        authorizer.setHeaders(apiClient.buildRealtimeAuthHeaders());

                        PusherOptions options = new PusherOptions();
                        options.setUseTLS(true);
                        // TLS is always on; a cluster is set only when the session supplies a
                        // non-blank one.
                        if (session.pusherCluster != null && !session.pusherCluster.trim().isEmpty()) {
                            options.setCluster(session.pusherCluster.trim());
                        }
                        options.setAuthorizer(authorizer);

                        pusher = new Pusher(session.pusherKey.trim(), options);
                        // The trimmed key and the tenant are recorded as soon as the client is
                        // built, so the next ensureStarted compares against this connection.
                        currentKey = session.pusherKey.trim();
                        currentTenantId = session.tenantId;
                        currentChannelName = channelName;

                        // This listener only logs state changes and errors; it does not change any
                        // field or trigger a reconnect.
                        pusher.connect(
                                new ConnectionEventListener() {
                                    @Override
                                    public void onConnectionStateChange(ConnectionStateChange change) {
                                        Log.d(
                                                TAG,
                                                "Pusher state: "
                                                        + change.getPreviousState()
                                                        + " -> "
                                                        + change.getCurrentState());
                                    }

                                    @Override
                                    public void onError(
                                            String message, String code, Exception e) {
                                        Log.w(TAG, "Pusher error: " + message + " / " + code, e);
                                    }
                                },
                                ConnectionState.ALL);

                        // Only "call.signaled" is bound on this channel, and each event's data
                        // string goes to handleEventPayload.
                        privateChannel =
                                pusher.subscribePrivate(
                                        channelName,
                                        new PrivateChannelEventListener() {
                                            @Override
                                            public void onAuthenticationFailure(
                                                    String message, Exception e) {
                                                Log.w(TAG, "Pusher auth failure: " + message, e);
                                            }

                                            @Override
                                            public void onSubscriptionSucceeded(String channelName) {
                                                Log.d(TAG, "Subscribed to " + channelName);
                                            }

                                            @Override
                                            public void onEvent(PusherEvent event) {
                                                handleEventPayload(event != null ? event.getData() : null);
                                            }
                                        },
                                        "call.signaled");
                    } catch (Exception e) {
                        // A failure anywhere in fetching or setup is only logged; nothing retries
                        // until ensureStarted is called again.
                        Log.w(TAG, "Realtime bridge start failed", e);
                    }
                });
    }

    /**
     * Unsubscribes, then disconnects, ignoring errors from either step. Then it resets all
     * identity fields, so the next ensureStarted builds a new connection.
     */
    void disconnect() {
        // An unsubscribe is attempted only when a channel was subscribed on a live client under a
        // known name.
        if (privateChannel != null && pusher != null && currentChannelName != null && !currentChannelName.isEmpty()) {
            try {
                pusher.unsubscribe(currentChannelName);
            } catch (Exception ignore) {
            }
        }
        privateChannel = null;
        if (pusher != null) {
            try {
                pusher.disconnect();
            } catch (Exception ignore) {
            }
        }
        pusher = null;
        currentChannelName = "";
        currentTenantId = 0;
        currentKey = "";
    }

    private void handleEventPayload(String eventData) {
        // Null or blank event data is ignored. Malformed JSON is caught below, logged and dropped.
        if (eventData == null || eventData.trim().isEmpty()) {
            return;
        }

        try {
            JSONObject envelope = new JSONObject(eventData);
            // The signal comes either wrapped in "signal" or as the bare payload carrying "call_id".
            JSONObject signal = envelope.optJSONObject("signal");
            // For example, {"signal":{…}} dispatches the inner object and {"call_id":…} dispatches
            // the whole object; an object with neither key dispatches nothing.
            if (signal == null && envelope.has("call_id")) {
                signal = envelope;
            }
            if (signal != null) {
                NativeWhatsappCallActivity.dispatchSignal(appContext, signal);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not parse WhatsApp call event", e);
        }
    }
}
