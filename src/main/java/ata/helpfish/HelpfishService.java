/*
 * Handles the chat's server calls as intents, one by one on the IntentService worker thread, where
 * each Retrofit observable is made blocking. The static starters put an action and its extras into
 * an intent, and onHandleIntent dispatches on that action to a private handler. Results are
 * written through the content resolver to the URIs of HelpfishDataContract. Only ticket creation
 * also answers the caller directly, through a Receiver. fetchTickets keeps the server's time of
 * the last successful fetch in shared preferences and sends it with the next request. storeTicket
 * compares against stored rows, so it writes only what changed.
 */
package ata.helpfish;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import ata.helpfish.data.HelpfishDataContract;
import ata.helpfish.data.MessagesLoader;
import ata.helpfish.data.TicketLoader;
import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;
import ata.helpfish.remote.model.RemoteMessage;
import ata.helpfish.remote.model.RemoteTicket;
import ata.helpfish.remote.model.TimestampedResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Runs the support chat's server calls one at a time off the main thread. Every write to the
 * data goes through HelpfishContentProvider, so the loaders reload.
 */
public class HelpfishService extends IntentService {
    private static final String TAG = HelpfishService.class.getSimpleName();

    /**
     * Dispatch keys for onHandleIntent; each action maps to one case there.
     */
    private static final String ACTION_CREATE_TICKET = "ata.helpfish.action.CREATE_TICKET";
    private static final String ACTION_SEND_MESSAGE = "ata.helpfish.action.SEND_MESSAGE";
    private static final String ACTION_DELETE_MESSAGE = "ata.helpfish.action.DELETE_MESSAGE";
    private static final String ACTION_UPDATE_LAST_READ = "ata.helpfish.action.UPDATE_LAST_READ";
    private static final String ACTION_FETCH_TICKETS = "ata.helpfish.action.FETCH_TICKETS";

    /**
     * Extra keys are private to this class: only the static starters write them and only
     * onHandleIntent reads them.
     */
    private static final String EXTRA_TICKET_ID = "ticket_id";
    private static final String EXTRA_MESSAGE_ID = "message_id";
    private static final String EXTRA_CONTENT = "content";
    private static final String EXTRA_TIMESTAMP = "timestamp";
    private static final String EXTRA_RECEIVER = "receiver";
    private static final String EXTRA_RESULT = "result";
    private static final String EXTRA_ERROR = "error";

    /**
     * Only RESULT_OK counts as success in Receiver; any other code takes the failure path.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_FAILED = 1;

    /**
     * The since value is kept in milliseconds and divided by 1000 when sent.
     */
    private static final String PREFERENCES_NAME = "helpfish";
    private static final String PREFERENCES_SINCE = "since";

    /**
     * Gets the result of a call on the Handler's thread.
     */
    public abstract static class Receiver<T extends Parcelable> extends ResultReceiver {
        /**
         * The handler decides the thread: ResultReceiver posts onReceiveResult to it, and without
         * a handler it runs on the thread that calls send.
         */
        public Receiver(Handler handler) {
            super(handler);
        }

        /**
         * May get null: createTicket passes whatever loadTicket found, and that is null when no
         * row exists.
         */
        protected abstract void onResult(T result);

        /**
         * Receives the exception's message, which can be null.
         */
        protected abstract void onFailed(String message);

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // the result may have crossed a Parcel, which knows only the framework's classes
            resultData.setClassLoader(getClass().getClassLoader());
            if (resultCode == RESULT_OK) {
                onResult(resultData.getParcelable(EXTRA_RESULT));
            } else {
                onFailed(resultData.getString(EXTRA_ERROR));
            }
        }
    }

    /**
     * The name is given to IntentService's worker thread.
     */
    public HelpfishService() {
        super(TAG);
    }

    /**
     * The receiver travels in the intent as a Parcelable, and the worker sends the outcome back
     * through it.
     */
    public static void createTicket(Context context, String firstMessage, Receiver<Ticket> receiver) {
        context.startService(intent(context, ACTION_CREATE_TICKET)
                .putExtra(EXTRA_CONTENT, firstMessage)
                .putExtra(EXTRA_RECEIVER, receiver));
    }

    /**
     * No callback here: the outcome shows only as the stored message's status.
     */
    public static void sendMessage(Context context, long ticketId, String content) {
        context.startService(intent(context, ACTION_SEND_MESSAGE)
                .putExtra(EXTRA_TICKET_ID, ticketId)
                .putExtra(EXTRA_CONTENT, content));
    }

    public static void deleteMessage(Context context, long ticketId, long messageId) {
        context.startService(intent(context, ACTION_DELETE_MESSAGE)
                .putExtra(EXTRA_TICKET_ID, ticketId)
                .putExtra(EXTRA_MESSAGE_ID, messageId));
    }

    public static void updateLastReadTimestamp(Context context, long ticketId, long timestamp) {
        context.startService(intent(context, ACTION_UPDATE_LAST_READ)
                .putExtra(EXTRA_TICKET_ID, ticketId)
                .putExtra(EXTRA_TIMESTAMP, timestamp));
    }

    /**
     * Package-private: the polling task in Helpfish calls it on every tick.
     */
    static void fetchTickets(Context context) {
        context.startService(intent(context, ACTION_FETCH_TICKETS));
    }

    private static Intent intent(Context context, String action) {
        return new Intent(context, HelpfishService.class).setAction(action);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an action nothing can be dispatched.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // Read once for every action; it defaults to 0 for actions that carry no ticket id, such
        // as create and fetch.
        long ticketId = intent.getLongExtra(EXTRA_TICKET_ID, 0);
        switch (intent.getAction()) {
            case ACTION_CREATE_TICKET:
                createTicket(intent.getStringExtra(EXTRA_CONTENT), intent.getParcelableExtra(EXTRA_RECEIVER));
                break;
            case ACTION_SEND_MESSAGE:
                sendMessage(ticketId, intent.getStringExtra(EXTRA_CONTENT));
                break;
            case ACTION_DELETE_MESSAGE:
                // Only the local row is deleted; this path makes no server call.
                getContentResolver().delete(HelpfishDataContract.buildTicketMessageUri(ticketId,
                        intent.getLongExtra(EXTRA_MESSAGE_ID, 0)), null, null);
                break;
            case ACTION_UPDATE_LAST_READ:
                updateLastRead(ticketId, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
                break;
            case ACTION_FETCH_TICKETS:
                fetchTickets();
                break;
        }
    }

    private void createTicket(String firstMessage, ResultReceiver receiver) {
        Bundle data = new Bundle();
        try {
            // Blocks the worker until the server answers; in RxJava 1, toBlocking().first()
            // rethrows a failed call as a RuntimeException, so the catch below reports it, as it
            // does a failure while storing.
            RemoteTicket remote = Helpfish.api().createTicket(firstMessage).toBlocking().first();
            // The ticket is stored first, so the receiver gets the row in the provider's summary
            // form, last message included.
            storeTicket(remote);
            data.putParcelable(EXTRA_RESULT, loadTicket(remote.id));
            receiver.send(RESULT_OK, data);
        } catch (RuntimeException e) {
            Log.e(TAG, "Ticket not created", e);
            data.putString(EXTRA_ERROR, e.getMessage());
            receiver.send(RESULT_FAILED, data);
        }
    }

    private void sendMessage(long ticketId, String content) {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        // The row goes in at once with the local time and a sending status, so it can be listed
        // before the server answers; the returned uri names the row for the update below.
        values.put("timestamp", System.currentTimeMillis());
        values.put("status", Message.STATUS_SENDING);
        values.put("type", Message.TYPE_USER);
        values.put("content", content);
        Uri uri = resolver.insert(HelpfishDataContract.buildTicketMessagesUri(ticketId), values);

        // Fresh values hold only the columns to change: on success the server id, server time and
        // sent status; on failure only the status, so the local time stays.
        values = new ContentValues();
        try {
            RemoteMessage remote = Helpfish.api().sendMessage(ticketId, content).toBlocking().first();
            values.put("backend_id", remote.id);
            values.put("timestamp", remote.getTimestamp());
            values.put("status", Message.STATUS_SENT);
        } catch (RuntimeException e) {
            Log.e(TAG, "Message not sent", e);
            values.put("status", Message.STATUS_FAILED);
        }
        resolver.update(uri, values, null, null);
    }

    /**
     * Writes only a newer mark: a same-value write would notify the ticket, reload its messages and
     * come back here without end.
     */
    private void updateLastRead(long ticketId, long timestamp) {
        Ticket ticket = loadTicket(ticketId);
        // Example: with a stored mark of 5000, a call with 5000 returns here and a call with 6000
        // is written; a missing ticket is skipped too.
        if (ticket == null || timestamp <= ticket.lastReadTimestamp) {
            return;
        }
        ContentValues values = new ContentValues();
        // The local mark is written before the server call and stays even if that call fails.
        values.put("last_read", timestamp);
        getContentResolver().update(HelpfishDataContract.buildTicketUri(ticketId), values, null, null);
        try {
            // The server takes seconds: 1234567 ms is sent as 1234, because integer division drops
            // the remainder.
            Helpfish.api().updateLastReadTime(ticketId, timestamp / 1000).toBlocking().first();
        } catch (RuntimeException e) {
            Log.e(TAG, "Read mark not sent", e);
        }
    }

    private void fetchTickets() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        try {
            // On the first fetch the stored since is absent, so 0 is sent.
            TimestampedResult<List<RemoteTicket>> result = Helpfish.api()
                    .getTickets(preferences.getLong(PREFERENCES_SINCE, 0) / 1000).toBlocking().first();
            for (RemoteTicket remote : result.results) {
                storeTicket(remote);
            }
            // Saved only after every ticket is stored, so a failure anywhere leaves since
            // unchanged and the next poll asks from the same point; the value is the server's
            // timestamp, not the device clock.
            preferences.edit().putLong(PREFERENCES_SINCE, result.getTimestamp()).apply();
        } catch (RuntimeException e) {
            Log.e(TAG, "Tickets not fetched", e);
        }
    }

    /**
     * Inserts or updates the ticket and each of its messages, matched by backend id. Rows that
     * hold the same values are left alone, so polling notifies only real changes.
     */
    private void storeTicket(RemoteTicket remote) {
        ContentResolver resolver = getContentResolver();
        Ticket stored = loadTicket(remote.id);
        // A server mark older than the local one never moves the local mark back: remote 4000 and
        // stored 6000 keep 6000, which also keeps a mark written locally by updateLastRead.
        long lastRead = Math.max(remote.getLastReadTimestamp(), stored == null ? 0 : stored.lastReadTimestamp);
        ContentValues values = new ContentValues();
        values.put("status", remote.status);
        values.put("last_read", lastRead);
        // New tickets are inserted with the server id as _id.
        if (stored == null) {
            values.put("_id", remote.id);
            resolver.insert(HelpfishDataContract.TICKETS_URI, values);
        } else if (stored.status != remote.status || stored.lastReadTimestamp != lastRead) {
            resolver.update(HelpfishDataContract.buildTicketUri(remote.id), values, null, null);
        }
        // With no message list the stored messages are left as they are.
        if (remote.messages == null) {
            return;
        }

        Uri messagesUri = HelpfishDataContract.buildTicketMessagesUri(remote.id);
        // Keyed by backend id; rows inserted locally by sendMessage have no backend id and so
        // share the schema default 0, and a later row overwrites an earlier one under that key.
        Map<Long, Message> byBackendId = new HashMap<>();
        try (Cursor cursor = resolver.query(messagesUri, null, null, null, null)) {
            for (Message message : MessagesLoader.cursorToMessagesList(cursor)) {
                byBackendId.put(message.backendId, message);
            }
        }
        for (RemoteMessage remoteMessage : remote.messages) {
            // The cast boxes the key as a Long, the map's key type; a boxed Integer is never equal
            // to a Long key, so the lookup would always miss.
            Message message = byBackendId.get((long) remoteMessage.id);
            values = new ContentValues();
            values.put("backend_id", remoteMessage.id);
            values.put("timestamp", remoteMessage.getTimestamp());
            // Anything the server returns counts as sent, so a matched local row moves to
            // STATUS_SENT.
            values.put("status", Message.STATUS_SENT);
            values.put("type", remoteMessage.type);
            values.put("content", remoteMessage.content);
            if (message == null) {
                resolver.insert(messagesUri, values);
            } else if (message.timestamp != remoteMessage.getTimestamp() || message.type != remoteMessage.type
                    || !message.isSent() || !Objects.equals(message.content, remoteMessage.content)) {
                // Updates by the local _id, so the row keeps its identity.
                resolver.update(HelpfishDataContract.buildTicketMessageUri(remote.id, message.id), values, null, null);
            }
        }
    }

    /**
     * Returns null when the ticket has no row; try-with-resources closes the cursor either way.
     */
    private Ticket loadTicket(long ticketId) {
        try (Cursor cursor = getContentResolver().query(HelpfishDataContract.buildTicketUri(ticketId), null, null, null, null)) {
            return TicketLoader.cursorToTicket(cursor);
        }
    }
}
