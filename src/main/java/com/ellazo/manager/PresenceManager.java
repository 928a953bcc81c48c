/*
 * Keeps one websocket connection to a presence server for the default account and turns its events
 * into contact and account status. A broadcast receiver opens the socket while the app is in the
 * foreground with account status code 1 and closes it otherwise, and subscribe() can also open it
 * on demand. On open the manager sends auth; an auth reply with status 0 marks the socket
 * authenticated and subscribes the local username. Subscriptions collect in an insertion-ordered
 * map capped at 50 keys, and a 500 ms timer sends one unsubscribe for evicted keys and then one
 * subscribe for the whole current set. Status, presence-note and call events update that map,
 * ContactLookup and the account, while agent-queue events for the local extension fill a per-queue
 * map and notify the listener. Closing the socket clears the subscription maps, so every new
 * connection builds them again.
 */
package com.ellazo.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.javabean.Agent_status;
import com.ellazo.javabean.CallQueueStatus;
import com.ellazo.javabean.ExtensionCall;
import com.ellazo.javabean.ExtensionPrecense;
import com.ellazo.javabean.ExtensionStatus;
import com.ellazo.javabean.Status;

import app.net.ExtensionInfo;
import app.net.StringUtils;
import app.net.SipUriParser;
import app.phone.model.ContactLookup;
import app.phone.model.PreferenceStore;

import com.ellazo.javabean.JsonMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresenceManager implements PresenceSocket.PresenceSocketListener {

    /**
     * Single shared manager, made lazily by getInstance and dropped by release; several methods
     * reach state through it rather than through this.
     */
    private static PresenceManager instance = null;
    /**
     * Told after agent-queue statuses for the local extension have been stored.
     */
    private PresenceListener listener;
    /**
     * Set by register and cleared by unregister; connecting, ContactLookup updates and account
     * sync are skipped while it is null.
     */
    Context context;
    final int maxSubscriptions = 500;
    /**
     * Largest number of keys subscribedStatuses may hold after subscribe adds a new one before the
     * oldest is moved out.
     */
    final int maxPendingSubscriptions = 50;

    final int noValue = -1;
    boolean connected = false;
    /**
     * Keys, commands, topics and event names of the presence protocol's JSON messages; several
     * different keys share the text "status".
     */
    final String extensionNumberKey = "extension_number";
    final String domainKey = "domain";
    final String passwordKey = "password";
    final String statusKey = "status";
    final String commandKey = "command";
    final String eventStatusKey = "status";
    final String authCommand = "auth";
    final String subscribeCommand = "subscribe";
    final String unsubscribeCommand = "unsubscribe";
    final String topicsKey = "topics";
    final String queueEventsTopic = "queue_events";
    final String cdrEventsTopic = "cdr_events";
    final String extensionsKey = "extensions";
    final String eventTypeKey = "event_type";
    final String extensionStatusEvent = "extension_status";
    final String extensionCallEvent = "extension_call";
    final String extensionPresenceEvent = "extension_presence";
    final String extensionAgentStatusEvent = "extension_agent_status";
    final String agentStatusKey = "agent_status";
    final String queueNumberKey = "queue_number";
    final String statusValueKey = "status";
    final String onCallKey = "on_call";
    final String presenceNoteKey = "presence_note";
    final String onlineValue = "online";
    final String pushOnlineValue = "push_online";
    final String tenantIdKey = "tenant_id";
    final String extensionIdKey = "extension_id";
    final String timeKey = "time";


    /**
     * Keyed by extension, in insertion order; a value stays null until the first event for that
     * key, and the keys are the exact set sent in each subscribe message.
     */
    LinkedHashMap<String, Status> subscribedStatuses = new LinkedHashMap<>();
    /**
     * Keys pushed out of subscribedStatuses that still wait to be sent in the next unsubscribe
     * message, kept with their last status so a re-subscribe can restore it.
     */
    LinkedHashMap<String, Status> evictedStatuses = new LinkedHashMap<>();
    /**
     * Agent status per queue number, filled only from events whose extension is the local user.
     */
    LinkedHashMap<String, Agent_status> agentStatuses = new LinkedHashMap<>();
    /**
     * Seeded by getInstance with one topic and sent with every subscribe and unsubscribe message.
     */
    JSONArray topics;
    /**
     * Non-null while a batched send is scheduled, so further subscribe calls within the 500 ms
     * window only add keys to the same batch.
     */
    Timer subscribeTimer;
    Timer unsubscribeTimer;
    PresenceSocket socket;
    /**
     * Account id the current socket belongs to, or -1 when none has been seen since start or since
     * shutdown.
     */
    int lastUserId = -1;
    /**
     * Becomes true on an auth reply with status 0; subscribe and unsubscribe messages go out only
     * while it is true.
     */
    boolean socketAuthenticated = false;


    private PresenceManager() {
    }

    /**
     * Sends the default account's username, password and domain as an auth command; with no
     * account or no socket nothing is sent. onOpen calls it so that auth is the first message on
     * each new connection.
     */
    private void sendAuth() {
        JSONObject authMessage = new JSONObject();
        try {
           Account account = AccountManager.getDefaultAccount(context);
           if (account!=null){
               authMessage.put(commandKey, authCommand);
               authMessage.put(extensionNumberKey, account.getUsername());
               authMessage.put(passwordKey, account.getPassword());
               authMessage.put(domainKey, account.domain);
               if (socket!=null){
                   socket.send(authMessage.toString());
               }
           }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Not synchronized, so the first call must happen on one thread before others can race to
     * create a second instance.
     */
    public static PresenceManager getInstance() {

        if (instance == null) {
            instance = new PresenceManager();
            instance.topics = new JSONArray();
            instance.topics.put("extension_events");
        }
        return instance;
    }

    /**
     * Returns the fallback when the key is absent or its value can't be read as a string;
     * onMessage uses the null fallback to tell command replies from events.
     */
    private String optStringOr(JSONObject object, String key, String fallback) {
        try {
            return object.getString(key);
        } catch (JSONException ex) {
            return fallback;
        }
    }

    /**
     * Cancels timers, clears every map and closes the socket before dropping the singleton, so the
     * next getInstance starts with empty state.
     */
    public static void release() {
        PortApplication.getLogger().log("PresenceManager", "release");
        if (instance != null) {
            instance.shutdown();
        }
        instance = null;
    }

    /**
     * Reacts to both app-status and user-status broadcasts: the foreground flag plus account
     * status code 1 connect, any other combination closes the socket and clears all cached
     * statuses.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isForegrounded = ((PortApplication) context.getApplicationContext()).isForeground();
            int state = AccountManager.getInstance().getStatusCode();

            if (isForegrounded && state == 1) {
                startListenPresence(PresenceManager.this, context);
            } else {
                stopListenPresence(PresenceManager.this);
            }
        }
    };

    /**
     * Stores the context that later connects, account lookups and ContactLookup updates depend on,
     * so it must run before presence can start; API 33 and up take the not-exported flag.
     */
    public void register(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter("com.ellazo.action.APPSTATUS");
        filter.addAction("com.ellazo.action.USERSTATUS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(statusReceiver, filter);
        }
    }

    /**
     * Unregistering a receiver that was never registered throws, and that exception is ignored so
     * the socket still gets closed and the context cleared.
     */
    public void unregister(Context context) {
        try {
            context.unregisterReceiver(statusReceiver);
        } catch (Exception e) {

        }
        closeSocket();
        this.context = null;

    }

    /**
     * The address is wss://<presence host>:8885 unless the presence_url setting names another
     * (runs use ws://127.0.0.1). For the same account id an existing socket is reused and a new
     * one opens only when none exists. A different account id always closes the old socket and
     * opens a new one, so the auth sent on open matches the new account. lastUserId of -1 means no
     * account yet, so the first call adopts the current id.
     */
    private void connectPresenceSocket(Context context) {
        try {

            Account account = AccountManager.getDefaultAccount(context);
            if (account == null) {
                return;
            }
            // The presence_url setting, when present, replaces the address built from the
            // account's presence host.
            URI uri = new URI(PreferenceStore.getInstance().getString(context, "presence_url",
                "wss://" + account.getPresenceHost() + ":8885"));
            PortApplication.getLogger().log("PresenceManager", "startListenPresence STATUS" + uri);
            if (instance.lastUserId == -1) {
                instance.lastUserId = account.getId();
            }
            if (account.getId() == instance.lastUserId) {
                PortApplication.getLogger().log("PresenceManager", "startListenPresence 1");
                if (instance.socket == null) {
                    PortApplication.getLogger().log("PresenceManager", "startListenPresence 2");
                    instance.socket = instance.newSocket(uri);
                    instance.socket.connect();
                }
            } else {
                if (instance.socket != null) {
                    PortApplication.getLogger().log("PresenceManager", "startListenPresence 3");
                    instance.closeSocket();
                }
                instance.socket = instance.newSocket(uri);
                instance.socket.connect();
                PortApplication.getLogger().log("PresenceManager", "startListenPresence 4");
            }
            instance.lastUserId = account.getId();

        } catch (URISyntaxException e) {

            throw new RuntimeException(e);
        }
    }

    /**
     * A socket whose close and error reach the manager only while no newer socket has taken its
     * place, so that a closed socket's late callback leaves the new one alone.
     */
    private PresenceSocket newSocket(URI uri) {
        // The anonymous subclass checks PresenceManager.this.socket under the manager's monitor,
        // the same lock that onClose, onError and the subscription methods hold.
        return new PresenceSocket(uri, null, this) {
            @Override
            public void onClose(int code, String reason, boolean remote) {
                synchronized (PresenceManager.this) {
                    if (PresenceManager.this.socket == null || PresenceManager.this.socket == this) {
                        super.onClose(code, reason, remote);
                    }
                }
            }

            @Override
            public void onError(Exception ex) {
                synchronized (PresenceManager.this) {
                    if (PresenceManager.this.socket == null || PresenceManager.this.socket == this) {
                        super.onError(ex);
                    }
                }
            }
        };
    }

    /**
     * Besides closing, drops authentication and every cached status, including agent statuses, so
     * the next connection authenticates again and subscriptions restart from an empty set.
     */
    private void closeSocket() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        socketAuthenticated = false;
        instance.evictedStatuses.clear();
        instance.subscribedStatuses.clear();
        instance.agentStatuses.clear();
    }

    static void startListenPresence(PresenceManager presenceManager, Context context) {
        presenceManager.connectPresenceSocket(context);
    }

    static void stopListenPresence(PresenceManager presenceManager) {
        presenceManager.closeSocket();
    }

    /**
     * Sends the full current key set rather than a change list, and only when the map is not
     * empty; keys stay in the map when the socket is down or unauthenticated, so the next send
     * repeats them.
     */
    private synchronized void sendSubscribe() {
        if (subscribedStatuses.size() > 0) {
            JSONObject subscribeSendObject = new JSONObject();
            try {
                Account account=AccountManager.getDefaultAccount(context);
                if (account!=null){
                    String local=account.getUsername();
                    // Makes sure the local username is always part of the request, so the user
                    // keeps receiving their own status alongside the others.
                    if (!subscribedStatuses.keySet().contains(local)){
                        subscribedStatuses.put(local, null);
                    }
                }
                subscribeSendObject.put(commandKey, subscribeCommand);
                subscribeSendObject.put(topicsKey, topics);
                JSONArray array = new JSONArray();

                // Keys can be full SIP addresses or plain numbers; getUriUser reduces each to its
                // user part, the form the server names extensions by.
                for (String uri : subscribedStatuses.keySet()) {
                    array.put(SipUriParser.getUriUser(uri));
                }
                subscribeSendObject.put(extensionsKey, array);
                if (socket !=null && socketAuthenticated){
                    PortApplication.getLogger().log("PresenceManager", "subscribePresence" + subscribeSendObject.toString());
                    socket.send(subscribeSendObject.toString());
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Sends one unsubscribe for every evicted key except the local user's number, clearing each
     * sent key's status in ContactLookup; after this call the evicted keys are gone whether or not
     * a message went out.
     */
    private synchronized void sendUnsubscribe() {
        if (evictedStatuses.size() > 0) {
            JSONObject unSubscribeJsonObject = new JSONObject();
            try {
                unSubscribeJsonObject.put(commandKey, unsubscribeCommand);
                unSubscribeJsonObject.put(topicsKey, topics);
              JSONArray evictedArray = new JSONArray();
              ContactLookup contactLookup=ContactLookup.getInstance();
              Account account=AccountManager.getDefaultAccount(context);
              String  localUriNumber="";
              if (account!=null){
                  account.reload();
                  localUriNumber=account.getUsername();
              }
                // For example, with local username 100 and evicted keys 100 and 101, only 101 is
                // listed and cleared, so the user's own presence stays subscribed.
                for (String key : evictedStatuses.keySet()) {
                   String uriNumber=SipUriParser.getUriUser(key);
                   if (!localUriNumber.equals(uriNumber)){
                       evictedArray.put(uriNumber);
                       contactLookup.clearStatus(key, null);
                   }
                }
                PortApplication.getLogger().log("PresenceManager", "unsubscribePresence" + evictedArray.toString());
                unSubscribeJsonObject.put(extensionsKey, evictedArray);
                if (socket !=null && socketAuthenticated){
                    PortApplication.getLogger().log("PresenceManager", "unSubscribePresence" + unSubscribeJsonObject.toString());
                    socket.send(unSubscribeJsonObject.toString());
                }
                evictedStatuses.clear();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Clears both subscription maps and forgets the socket so the next broadcast or subscribe
     * opens a fresh one; agent statuses are kept until closeSocket or shutdown.
     */
    @Override
    public synchronized void onClose(int code, String reason, boolean remote) {
        PortApplication.getLogger().log("PresenceManager", "onClose" + reason + remote);
        subscribedStatuses.clear();
        evictedStatuses.clear();
        if (socket != null) {
            socket.close();
            socket = null;
        }
        socketAuthenticated = false;
    }

    /**
     * Same reset as onClose, so a failed connection is treated like a closed one.
     */
    @Override
    public synchronized void onError(Exception ex) {
        PortApplication.getLogger().log("PresenceManager", "onError" + ex);
        subscribedStatuses.clear();
        evictedStatuses.clear();
        if (socket != null) {
            socket.close();
            socket = null;
        }
        socketAuthenticated = false;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        PortApplication.getLogger().log("PresenceManager", "onOpen" + handshakedata.toString());
        sendAuth();
    }

    /**
     * Replies to commands carry a command name and a status integer, while pushed events carry an
     * event type; anything that fails to parse or map, including a reply without status, is logged
     * and dropped.
     */
    @Override
    public synchronized void onMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        PortApplication.getLogger().log("PresenceManager", "onMessage STATUS" + message);
        try {
            JSONObject object = new JSONObject(message);
            String command = optStringOr(object, commandKey, null);
            String eventKey = optStringOr(object, eventTypeKey, null);

            if (!TextUtils.isEmpty(command)) {
                int status = object.getInt(statusKey);
                if (authCommand.equals(command)) {

                    // Status 0 is the only value that marks auth as accepted; any other value
                    // leaves the socket unauthenticated, so later sends are held back.
                    if (status == 0) {
                        socketAuthenticated = true;
                        if (context!=null){
                            Account account=  AccountManager.getDefaultAccount(context);
                            // Subscribing the local username now that the socket is authenticated
                            // takes the timer path in subscribe, which flushes every key queued
                            // while the connection was being set up.
                            subscribe(account.getUsername(), null);
                        }
                    } else {
                        socketAuthenticated = false;
                    }
                } else if (subscribeCommand.equals(command)) {
                } else if (unsubscribeCommand.equals(command)) {
                }
            } else if (!TextUtils.isEmpty(eventKey)) {
                // A status event carries a list; each entry replaces the cached value under its
                // resolved address, is pushed to ContactLookup and checked against the local
                // account, and AccountManager is notified once for the whole list.
                if (extensionStatusEvent.equals(eventKey)) {
                    ExtensionStatus extensionStatus = new JsonMapper().fromJson(message, ExtensionStatus.class);
                    PortApplication.getLogger().log("PresenceManager", "onMessage STATUS" + extensionStatus.getTenant_id());
                    List<Status> statuses = extensionStatus.getStatus();
                    PortApplication.getLogger().log("PresenceManager", "onMessage STATUS" + extensionStatus.getStatus());
                    for (Status status : statuses) {
                        String uri = SipUriParser.getUriAddress(status.getExtension());
                        subscribedStatuses.put(uri, status);
                        if (context != null) {
                            ContactLookup.getInstance().updateStatus(context, uri, status);
                        }
                        notifyStatusChanged(status);
                    }
                    AccountManager.getInstance().notifyStatus();
                }
                else if (extensionPresenceEvent.equals(eventKey)) {
                        // Copies only the presence note onto the cached status; when none is
                        // cached, a fresh Status is built for this update and passed on without
                        // being stored in the map.
                        ExtensionPrecense extensionPrecense = new JsonMapper().fromJson(message, ExtensionPrecense.class);
                        String uri = SipUriParser.getUriAddress(extensionPrecense.getExtension());
                        Status  status = subscribedStatuses.get(uri);
                        PortApplication.getLogger().log("PresenceManager", "onMessage PRECENSE" + status);
                        if (status==null){
                            status = new Status();
                        }
                        status.setExtension(uri);
                        status.setPresence_note(extensionPrecense.getPresence_note());
                        if (context != null) {
                            PortApplication.getLogger().log("PresenceManager", "onMessage PRECENSE" + uri);
                            ContactLookup.getInstance().updateStatus(context, uri, status);
                            notifyStatusChanged(status);
                        }
                        AccountManager.getInstance().notifyStatus();
                    }
                    else if (extensionCallEvent.equals(eventKey)){
                    // Copies the call status onto the cached or a new Status and stores it back,
                    // so later presence-note events merge into the same entry.
                    ExtensionCall extensionCall = new JsonMapper().fromJson(message, ExtensionCall.class);
                    String uri = SipUriParser.getUriAddress(extensionCall.getExtension());
                    Status status = subscribedStatuses.get(uri);
                    if (status == null){
                        status = new Status();
                    }
                    status.setExtension(uri);
                    status.setCall_status(extensionCall.getCall_status());
                    subscribedStatuses.put(uri, status);
                    if (context!=null){
                        ContactLookup.getInstance().updateStatus(context, uri, status);
                        notifyStatusChanged(status);
                    }
                    AccountManager.getInstance().notifyStatus();
                }
                else if (extensionAgentStatusEvent.equals(eventKey)) {
                    // Needs both an agent list and a default account; an agent entry replaces any
                    // earlier entry for the same queue number.
                    CallQueueStatus callQueueStatus = new JsonMapper().fromJson(message, CallQueueStatus.class);
                    List<Agent_status> statusList = callQueueStatus.getAgent_status();
                    Account account = AccountManager.getDefaultAccount(context);
                    if (statusList!=null&&account!=null) {
                        String callqueueUri = callQueueStatus.getExtension();
                        String extensionNumber = SipUriParser.getUriAddress(callqueueUri);
                        String accountusername =  account.getUsername();
                        // For example, with username 100, an event whose extension resolves to 100
                        // is stored and the listener called, while one resolving to 101 is
                        // ignored.
                        if ((extensionNumber!=null) && extensionNumber.equals(accountusername)){
                            for (Agent_status status : statusList){
                                agentStatuses.put(status.getQueue_number(), status);
                            }
                            if (listener!=null){
                                listener.onAgentStatusUpdated();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            PortApplication.getLogger().log("PresenceManager", "onMessage" + ex);
        }
    }

    /**
     * Callback for consumers of agent-queue state; getAgentStatus reads what was stored before the
     * call.
     */
    public interface PresenceListener {

        boolean onAgentStatusUpdated();
    }

    /**
     * Unlike closeSocket, also cancels pending timers and resets lastUserId to -1, so the next
     * connect adopts whichever account is then default.
     */
    public synchronized void shutdown() {
        PortApplication.getLogger().log("PresenceManager", "close");
        if (instance.subscribeTimer != null) {
            instance.subscribeTimer.cancel();
            instance.subscribeTimer = null;
        }
        if (instance.unsubscribeTimer != null) {
            instance.unsubscribeTimer.cancel();
            instance.unsubscribeTimer = null;
        }
        instance.evictedStatuses.clear();
        instance.subscribedStatuses.clear();
        instance.agentStatuses.clear();
        if (instance.socket != null) {
            instance.socket.close();
            instance.socket = null;
        }
        instance.lastUserId = -1;
    }
    /**
     * Null until an agent event for that queue number arrives, and again after any close that
     * clears the map.
     */
    public Agent_status getAgentStatus(String queueNumber) {
        return agentStatuses.get(queueNumber);
    }

    /**
     * Acts only when the status is for the local account's own extension, compared without case,
     * and ContactLookup holds a contact whose name differs from the account's status note. It then
     * copies the contact's code and name into the account; the return value is false on every
     * path.
     */
    public boolean notifyStatusChanged(Status status) {
        Account account = null;

        if (context != null) {
            account = AccountManager.getDefaultAccount(context);
        }
        PortApplication.getLogger().log("PresenceManager", "onStatusChanged 1");
        if (account != null) {
            if (status != null && StringUtils.isValidExtension(status.getExtension())) {
                PortApplication.getLogger().log("PresenceManager", "onStatusChanged 2");
                if (status.getExtension().equalsIgnoreCase(account.getUsername())) {
                    ExtensionInfo contact = ContactLookup.getInstance().getExtension(status.getExtension());
                    PortApplication.getLogger().log("PresenceManager", "onStatusChanged 3");
                    if (contact != null && !StringUtils.isSameText(contact.getName(), account.getStatusNote(), true)) {

                        // Code 4 maps to online state 1 and any other code to 0; for example, code
                        // 4 with a stored state of 0 saves state 1 first, then saves the new code
                        // and note.
                        int newStatus = contact.getCode() == 4 ? 1 : 0;
                        if (newStatus != account.getOnlineState()) {
                            account.setOnlineState(newStatus);
                            AccountManager.updateAccount(this.context, account, false);
                        }
                        PortApplication.getLogger().log("PresenceManager", "onStatusChanged 4");
                        account.setStatusCode(contact.getCode());
                        account.setStatusNote(contact.getName());
                        AccountManager.updateAccount(context, account, true);
                    }
                }
            }
        }
        return false;
    }

    public void setListener(PresenceListener listener) {
        this.listener = listener;
    }

    /**
     * get returns null both for unknown keys and for keys still waiting for their first event, so
     * a pending key passes through the add path again; re-putting an existing key keeps its place
     * in the insertion order.
     */
    synchronized void subscribe(String uri, String statusNote) {
        PortApplication.getLogger().log("PresenceManager", "subscribe" + uri);
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        if (subscribedStatuses.get(uri) == null) {
            // An evicted key returns with its cached status and leaves the eviction map, so the
            // next unsubscribe will not drop it.
            if (evictedStatuses.keySet().contains(uri)) {
                Status status = evictedStatuses.get(uri);
                evictedStatuses.remove(uri);
                subscribedStatuses.put(uri, status);
                PortApplication.getLogger().log("PresenceManager", "subscribeUri" + uri);
            } else {
                subscribedStatuses.put(uri, null);
                // Without an authenticated socket the key only waits in the map; the auth reply
                // later subscribes the local user, which schedules the batch that sends it. The
                // return skips eviction and the timer.
                if (!socketAuthenticated && context != null) {
                    PortApplication.getLogger().log("PresenceManager", "startListenPresence" + uri);
                    connectPresenceSocket(context);
                    return;
                } else {
                    // The map keeps insertion order, so index 0 is the oldest key; for example,
                    // adding the 51st key makes the size 51, which is over 50, and the first key
                    // moves into evictedStatuses for the next unsubscribe.
                    if (subscribedStatuses.size() > maxPendingSubscriptions) {
                        String oldestKey = (String) subscribedStatuses.keySet().toArray()[0];
                        Status oldestStatus = subscribedStatuses.get(oldestKey);
                        evictedStatuses.put(oldestKey, oldestStatus);
                        subscribedStatuses.remove(oldestKey);
                    }
                }
                // Batches calls: the first one schedules a send 500 ms later and calls in between
                // only add keys. The timer runs on its own thread, and both send methods are
                // synchronized, so they wait for the manager's monitor.
                if (subscribeTimer == null) {
                    subscribeTimer = new Timer();
                    subscribeTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Cleared before sending so that a subscribe arriving during the send
                            // can schedule the next batch.
                            subscribeTimer = null;
                            unsubscribePending(PresenceManager.this);
                            // Unsubscribe goes first so that the server drops evicted keys before
                            // the new set is requested.
                            subscribePending(PresenceManager.this);
                        }
                    }, 500L);
                }
            }
        } else if (!socketAuthenticated && context != null) {
            PortApplication.getLogger().log("PresenceManager", "startListenPresence" + uri);
            connectPresenceSocket(context);
        }



    }

    static void subscribePending(PresenceManager manager) {
        manager.sendSubscribe();
    }

    static void unsubscribePending(PresenceManager manager) {
        manager.sendUnsubscribe();
    }


}
