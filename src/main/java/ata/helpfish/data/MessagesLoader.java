/*
 * Loads a ticket's messages with a CursorLoader on the ticket's messages URI, and turns a cursor
 * into Message objects. cursorToMessagesList also serves HelpfishService and the tests on cursors
 * they query themselves, outside any loader.
 */
package ata.helpfish.data;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import ata.helpfish.data.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A ticket's messages, oldest first. Reloads when the provider notifies their URI.
 */
public class MessagesLoader extends CursorLoader {

    public MessagesLoader(Context context, long ticketId) {
        super(context, HelpfishDataContract.buildTicketMessagesUri(ticketId), null, null, null, null);
    }

    public static List<Message> cursorToMessagesList(Cursor cursor) {
        List<Message> messages = new ArrayList<>();
        // Rewinding to before the first row reads the whole cursor even if it was moved earlier;
        // an empty cursor gives an empty list.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the provider leaves out any
            // of these columns.
            messages.add(new Message(
                    cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("backend_id")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("ticket_id")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("type")),
                    cursor.getString(cursor.getColumnIndexOrThrow("content"))));
        }
        return messages;
    }
}
