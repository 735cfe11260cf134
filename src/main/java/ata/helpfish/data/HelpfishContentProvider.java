/*
 * Exposes a local SQLite store of support tickets and their messages through Android content URIs.
 * A static UriMatcher turns each incoming URI into a match code, and getType, query, insert,
 * update and delete switch on that code, taking ticket and message ids from the URI path through
 * HelpfishDataContract. Ticket reads join each ticket with its latest message that is not type 3
 * and with its count of unread messages. Each query registers its cursor on the request URI, and
 * each successful write notifies that URI and the unread-total URI, so open cursors reload.
 * onCreate has to run before any other call, because every method reads the helper it creates.
 */
package ata.helpfish.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class HelpfishContentProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher.match; each switch below compares the result against
     * these constants.
     */
    private static final int TICKETS = 100;
    private static final int TICKETS_ID = 101;
    private static final int TICKETS_MESSAGES = 200;
    private static final int TICKETS_MESSAGES_ID = 201;
    private static final int MESSAGES = 1100;
    private static final int TEST = 1;
    private static final int UNREAD_MESSAGES_NUMBER = 300;

    /**
     * Built with NO_MATCH, so match returns -1 for any URI not added below. query, insert, update
     * and delete then reach their default branch and throw, while getType returns null.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private HelpfishDbHelper dbHelper;

    static {
        // '#' matches one numeric path segment: ticket/42/message/7 yields TICKETS_MESSAGES_ID,
        // while ticket/abc matches nothing.
        uriMatcher.addURI(HelpfishDataContract.AUTHORITY, "ticket", TICKETS);
        uriMatcher.addURI(HelpfishDataContract.AUTHORITY, "ticket/#", TICKETS_ID);
        uriMatcher.addURI(HelpfishDataContract.AUTHORITY, "ticket/#/message", TICKETS_MESSAGES);
        uriMatcher.addURI(HelpfishDataContract.AUTHORITY, "ticket/#/message/#", TICKETS_MESSAGES_ID);
        uriMatcher.addURI(HelpfishDataContract.AUTHORITY, "message/unread_number", UNREAD_MESSAGES_NUMBER);
    }

    public HelpfishContentProvider() {}

    @Override
    public boolean onCreate() {
        // Every read and write method dereferences dbHelper, so it must be set here before the
        // provider serves any call; returning true reports a successful start.
        dbHelper = new HelpfishDbHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Collection URIs get a dir type and single-row URIs an item type. The unread-number URI
        // and unmatched URIs leave the switch and return null.
        switch (uriMatcher.match(uri)) {
            case TICKETS:
                return "vnd.android.cursor.dir/ata.kraken.heckfire.helpfish.dataticket";

            case TICKETS_ID:
                return "vnd.android.cursor.item/ata.kraken.heckfire.helpfish.dataticket";

            case TICKETS_MESSAGES:
                return "vnd.android.cursor.dir/ata.kraken.heckfire.helpfish.datamessage";

            case TICKETS_MESSAGES_ID:
                return "vnd.android.cursor.item/ata.kraken.heckfire.helpfish.datamessage";

        }
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The returned cursor goes to the caller, who owns it and must close it.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        long ticketId;
        long messageId;
        String query;
        Cursor cursor;

        switch (uriMatcher.match(uri)) {
            case TEST:
                query = "SELECT tickets.*, unread_messages.unread_messages, " +
                        "last_messages._id AS last_message__id, " +
                        "last_messages.backend_id AS last_message_backend_id, " +
                        "last_messages.ticket_id AS last_message_ticket_id, " +
                        "last_messages.timestamp AS last_message_timestamp, " +
                        "last_messages.status AS last_message_status, " +
                        "last_messages.type AS last_message_type, " +
                        "last_messages.content AS last_message_content " +

                        "FROM tickets tickets " +

                        // join the last message of each ticket
                        "LEFT OUTER JOIN (" +
                            "SELECT t1.* " +
                            "FROM (SELECT * FROM messages WHERE type != 3) t1 " +
                            "LEFT OUTER JOIN (SELECT * FROM messages WHERE type != 3) t2 " +
                            "ON (t1.ticket_id = t2.ticket_id AND t1.timestamp < t2.timestamp) " +
                            "WHERE t2._id IS NULL) last_messages " +
                        "ON (tickets._id = last_messages.ticket_id) " +

                        // join the unread messages number
                        "LEFT OUTER JOIN (" +
                            "SELECT m.ticket_id, COUNT(*) AS unread_messages " +
                            "FROM messages m " +
                            "LEFT OUTER JOIN tickets t " +
                            "ON (m.ticket_id = t._id) " +
                            "WHERE (m.timestamp > t.last_read) " +
                            "AND (m.type != 1) " +
                            "GROUP BY ticket_id) unread_messages " +
                        "ON (tickets._id = unread_messages.ticket_id)";
                cursor = db.rawQuery(query, null);
                break;

            case TICKETS:
                // Without a selection, the caller's projection, selectionArgs and sortOrder are
                // all ignored and the joined ticket list is returned instead.
                if (selection == null) {
                    // last_messages keeps a message only when no other non-type-3 message of the
                    // same ticket has a later timestamp. For messages at 100 (type 2), 150 (type
                    // 1) and 200 (type 3), the 150 message wins. If two messages share the latest
                    // timestamp, both survive and the ticket appears twice. unread_messages counts
                    // messages newer than the ticket's last_read that are not type 1. Tickets with
                    // no such messages get NULL there rather than 0. Tickets with no messages at
                    // all have NULL last_message_ columns, and SQLite sorts those last under DESC.
                    query = "SELECT tickets.*, unread_messages.unread_messages, " +
                            "last_messages._id AS last_message__id, " +
                            "last_messages.backend_id AS last_message_backend_id, " +
                            "last_messages.ticket_id AS last_message_ticket_id, " +
                            "last_messages.timestamp AS last_message_timestamp, " +
                            "last_messages.status AS last_message_status, " +
                            "last_messages.type AS last_message_type, " +
                            "last_messages.content AS last_message_content " +

                            "FROM tickets tickets " +

                            // join the last message of each ticket
                            "LEFT OUTER JOIN (" +
                                "SELECT t1.* " +
                                "FROM (SELECT * FROM messages WHERE type != 3) t1 " +
                                "LEFT OUTER JOIN (SELECT * FROM messages WHERE type != 3) t2 " +
                                "ON (t1.ticket_id = t2.ticket_id AND t1.timestamp < t2.timestamp) " +
                                "WHERE t2._id IS NULL) last_messages " +
                            "ON (tickets._id = last_messages.ticket_id) " +

                            // join the unread messages number
                            "LEFT OUTER JOIN (" +
                                "SELECT m.ticket_id, COUNT(*) AS unread_messages " +
                                "FROM messages m " +
                                "LEFT OUTER JOIN tickets t " +
                                "ON (m.ticket_id = t._id) " +
                                "WHERE (m.timestamp > t.last_read) " +
                                "AND (m.type != 1) " +
                                "GROUP BY ticket_id) unread_messages " +
                            "ON (tickets._id = unread_messages.ticket_id)" +

                            "ORDER BY last_message_timestamp DESC";
                    cursor = db.rawQuery(query, null);
                } else {
                    // This path queries the bare tickets table, so its cursor has none of the
                    // last_message_ or unread_messages columns that the joined query produces.
                    cursor = db.query("tickets", projection, selection, selectionArgs, null, null, sortOrder);
                }
                break;

            case TICKETS_ID:
                ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
                // Builds the same joined row as the list, narrowed to one ticket by a bound
                // parameter; an absent id yields an empty cursor, not an error.
                query = "SELECT tickets.*, unread_messages.unread_messages, " +
                        "last_messages._id AS last_message__id, " +
                        "last_messages.backend_id AS last_message_backend_id, " +
                        "last_messages.ticket_id AS last_message_ticket_id, " +
                        "last_messages.timestamp AS last_message_timestamp, " +
                        "last_messages.status AS last_message_status, " +
                        "last_messages.type AS last_message_type, " +
                        "last_messages.content AS last_message_content " +

                        "FROM tickets tickets " +

                        // join the last message of each ticket
                        "LEFT OUTER JOIN (" +
                            "SELECT t1.* " +
                            "FROM (SELECT * FROM messages WHERE type != 3) t1 " +
                            "LEFT OUTER JOIN (SELECT * FROM messages WHERE type != 3) t2 " +
                            "ON (t1.ticket_id = t2.ticket_id AND t1.timestamp < t2.timestamp) " +
                            "WHERE t2._id IS NULL) last_messages " +
                        "ON (tickets._id = last_messages.ticket_id) " +

                        // join the unread messages number
                        "LEFT OUTER JOIN (" +
                            "SELECT m.ticket_id, COUNT(*) AS unread_messages " +
                            "FROM messages m " +
                            "LEFT OUTER JOIN tickets t " +
                            "ON (m.ticket_id = t._id) " +
                            "WHERE (m.timestamp > t.last_read) " +
                            "AND (m.type != 1) " +
                            "GROUP BY ticket_id) unread_messages " +
                        "ON (tickets._id = unread_messages.ticket_id) " +

                        "WHERE tickets._id = ?";
                cursor = db.rawQuery(query, new String[]{Long.toString(ticketId)});
                break;

            case TICKETS_MESSAGES:
                ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
                // The ORDER BY is carried inside the selection string because the orderBy argument
                // is null. The caller's selection and sortOrder are ignored, and backend_id orders
                // messages that share a timestamp.
                cursor = db.query("messages", projection,
                        "ticket_id = ? ORDER BY timestamp ASC, backend_id ASC",
                        new String[]{Long.toString(ticketId)}, null, null, null);
                break;

            case TICKETS_MESSAGES_ID:
                ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
                messageId = HelpfishDataContract.getMessageIdFromUri(uri);
                // The ticket id must match as well, so a message id requested under the wrong
                // ticket returns no rows.
                cursor = db.query("messages", projection, "ticket_id = ? AND _id = ?", new String[]{Long.toString(ticketId), Long.toString(messageId)}, null, null, null);
                break;

            case UNREAD_MESSAGES_NUMBER:
                // Returns one row with one column: the unread total over all tickets. For a ticket
                // with last_read 1000 and messages at 900 (type 2), 1200 (type 2) and 1300 (type
                // 1), only the 1200 message counts. Messages whose ticket row is missing drop out,
                // because comparing against a NULL last_read is never true.
                query = "SELECT COUNT(*) " +
                        "FROM messages m " +
                        "LEFT OUTER JOIN tickets t " +
                        "ON (m.ticket_id = t._id) " +
                        "WHERE (m.timestamp > t.last_read) " +
                        "AND (m.type != 1)";

                cursor = db.rawQuery(query, null);
                break;

            case MESSAGES:
                cursor = db.query("messages", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Cursor.setNotificationUri also listens for changes to descendant URIs. A cursor on
        // ticket therefore reloads after a change is notified on ticket/5/message.
        setNotificationUri(cursor, uri);
        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        Uri returnUri;

        switch (uriMatcher.match(uri)) {
            case TICKETS:
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // insertOrThrow already throws SQLException when the insert fails. The id check
                // adds a second guard and turns any id of 0 or below into the same exception.
                long id = db.insertOrThrow("tickets", null, values);
                if (id > 0) {
                    returnUri = HelpfishDataContract.buildTicketUri(id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case TICKETS_MESSAGES:
                // The ticket id from the URI overwrites any ticket_id already in values, so the
                // new message always belongs to the addressed ticket. values must be non-null
                // here.
                long ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
                values.put("ticket_id", ticketId);
                db = dbHelper.getWritableDatabase();
                id = db.insertOrThrow("messages", null, values);
                if (id > 0) {
                    // Yields ticket/{ticketId}/message/{newId}, the URI that TICKETS_MESSAGES_ID
                    // and the item query accept.
                    returnUri = HelpfishDataContract.buildTicketMessageUri(ticketId, id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Observers of the collection URI the insert went to are notified, not the new row's URI,
        // and so are those of the unread total.
        notifyChange(uri);
        return returnUri;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updateCount = 0;
        SQLiteDatabase db;
        long ticketId;
        long messageId;

        // selection and selectionArgs are ignored; rows are addressed only by the ids in the URI.
        // A URI that matches no row returns 0 and sends no notification.
        switch (uriMatcher.match(uri)) {
            case TICKETS_ID:
                ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
                db = dbHelper.getWritableDatabase();
                updateCount = db.update("tickets", values, "_id = ?",
                        new String[]{Long.toString(ticketId)});
                break;
            case TICKETS_MESSAGES_ID:
                ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
                messageId = HelpfishDataContract.getMessageIdFromUri(uri);
                db = dbHelper.getWritableDatabase();
                updateCount = db.update("messages", values, "ticket_id = ? AND _id = ?",
                        new String[]{Long.toString(ticketId), Long.toString(messageId)});
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        if (updateCount > 0) {
            notifyChange(uri);
        }

        return updateCount;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int deleteCount = 0;
        SQLiteDatabase db;
        long ticketId;
        long messageId;

        switch (uriMatcher.match(uri)) {
            case TICKETS:
                db = dbHelper.getWritableDatabase();
                // Passing "1" as the where clause deletes every ticket and makes the call return
                // how many rows it removed.
                deleteCount = db.delete("tickets", "1", null);
                // The message count is discarded, so deleteCount and the notification depend on
                // tickets alone. The two deletes run as separate statements with no transaction
                // around them.
                db.delete("messages", null, null);
                break;
            case TICKETS_ID:
                db = dbHelper.getWritableDatabase();
                ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
                deleteCount = db.delete("tickets", "_id = ?", new String[]{Long.toString(ticketId)});
                // Messages are removed even when no ticket row matched. In that case deleteCount
                // stays 0, so observers are not told.
                db.delete("messages", "ticket_id = ?", new String[]{Long.toString(ticketId)});
                break;
            case TICKETS_MESSAGES_ID:
                db = dbHelper.getWritableDatabase();
                ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
                messageId = HelpfishDataContract.getMessageIdFromUri(uri);
                // Removes at most one row, and only if the message belongs to the ticket named in
                // the URI.
                deleteCount = db.delete("messages", "ticket_id = ? AND _id = ?", new String[] {Long.toString(ticketId), Long.toString(messageId)});
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Zero-row deletes skip notification, so unchanged data never triggers cursor reloads.
        if (deleteCount > 0) {
            notifyChange(uri);
        }

        return deleteCount;
    }

    /**
     * getContext is null when the provider is not attached; the notification is then skipped
     * without error. Every change can move the unread total, so its URI is told too.
     */
    private void notifyChange(Uri uri) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        context.getContentResolver().notifyChange(uri, null);
        context.getContentResolver().notifyChange(HelpfishDataContract.UNREAD_MESSAGES_NUMBER_URI, null);
    }

    /**
     * Without a context the cursor is returned unregistered, and later changes will not make it
     * reload.
     */
    private void setNotificationUri(Cursor cursor, Uri uri) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        cursor.setNotificationUri(context.getContentResolver(), uri);
    }

}
