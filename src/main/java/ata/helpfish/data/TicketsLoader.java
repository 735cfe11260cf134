package ata.helpfish.data;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;

import java.util.ArrayList;
import java.util.List;

/**
 * All tickets in the provider's summary form, newest last message first. Reloads when the
 * provider notifies the tickets URI.
 */
public class TicketsLoader extends CursorLoader {

    public TicketsLoader(Context context) {
        super(context, HelpfishDataContract.TICKETS_URI, null, null, null, null);
    }

    public static List<Ticket> cursorToTicketsList(Cursor cursor) {
        List<Ticket> tickets = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            tickets.add(readTicket(cursor));
        }
        return tickets;
    }

    /**
     * Reads the summary row under the cursor. unread_messages is NULL for none, and the
     * last_message_* columns are NULL for a ticket with no message.
     */
    static Ticket readTicket(Cursor cursor) {
        int unread = cursor.getColumnIndexOrThrow("unread_messages");
        int lastMessageId = cursor.getColumnIndexOrThrow("last_message__id");
        Message lastMessage = cursor.isNull(lastMessageId) ? null : new Message(
                cursor.getLong(lastMessageId),
                cursor.getLong(cursor.getColumnIndexOrThrow("last_message_backend_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("last_message_ticket_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("last_message_timestamp")),
                cursor.getInt(cursor.getColumnIndexOrThrow("last_message_status")),
                cursor.getInt(cursor.getColumnIndexOrThrow("last_message_type")),
                cursor.getString(cursor.getColumnIndexOrThrow("last_message_content")));
        return new Ticket(
                cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                cursor.getLong(cursor.getColumnIndexOrThrow("last_read")),
                cursor.isNull(unread) ? 0 : cursor.getInt(unread),
                lastMessage);
    }
}
