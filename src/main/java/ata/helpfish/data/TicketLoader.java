package ata.helpfish.data;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import ata.helpfish.data.model.Ticket;

/**
 * One ticket in the provider's summary form. Reloads when the provider notifies its URI.
 */
public class TicketLoader extends CursorLoader {

    public TicketLoader(Context context, long ticketId) {
        super(context, HelpfishDataContract.buildTicketUri(ticketId), null, null, null, null);
    }

    /**
     * Returns null for an empty cursor.
     */
    public static Ticket cursorToTicket(Cursor cursor) {
        return cursor.moveToFirst() ? TicketsLoader.readTicket(cursor) : null;
    }
}
