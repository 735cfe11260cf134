package ata.helpfish.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider that the manifest registers, through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class HelpfishContentProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        insertTicket(5, 2, 1000);
        insertTicket(6, 4, 0);
        insertMessage(5, 500, Message.TYPE_USER, "help");
        insertMessage(5, 1500, Message.TYPE_AGENT, "hello");
        insertMessage(5, 2000, Message.TYPE_AGENT, "try this");
        insertMessage(5, 3000, Message.TYPE_SYSTEM, "agent joined");
    }

    @Test
    public void readsTicketsWithTheirLastMessageAndUnreadCount() {
        List<Ticket> tickets;
        try (Cursor cursor = resolver.query(HelpfishDataContract.TICKETS_URI, null, null, null, null)) {
            tickets = TicketsLoader.cursorToTicketsList(cursor);
        }
        assertEquals(2, tickets.size());
        Ticket first = tickets.get(0);
        assertEquals(5, first.id);
        assertEquals(3, first.unreadMessages);
        assertEquals("try this", first.lastMessage.content);
        assertEquals(6, tickets.get(1).id);
        assertEquals(0, tickets.get(1).unreadMessages);
        assertNull(tickets.get(1).lastMessage);

        assertEquals(1000, ticket(5).lastReadTimestamp);
        assertNull(ticket(99));
        List<Message> messages = messages(5);
        assertEquals(4, messages.size());
        assertEquals("help", messages.get(0).content);
        assertEquals(Message.TYPE_SYSTEM, messages.get(3).type);
    }

    @Test
    public void countsUnreadMessagesOfAllTickets() {
        insertMessage(6, 10, Message.TYPE_AGENT, "closed");
        assertEquals(4, unreadNumber());
    }

    @Test
    public void tellsAnOpenUnreadNumberCursorOfNewMessagesAndReads() {
        int[] changes = {0};
        try (Cursor cursor = resolver.query(HelpfishDataContract.UNREAD_MESSAGES_NUMBER_URI, null, null, null, null)) {
            cursor.registerContentObserver(new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changes[0]++;
                }
            });
            insertMessage(5, 4000, Message.TYPE_AGENT, "still there?");
            assertEquals(1, changes[0]);
            ContentValues values = new ContentValues();
            values.put("last_read", 4000);
            resolver.update(HelpfishDataContract.buildTicketUri(5), values, null, null);
            assertEquals(2, changes[0]);
        }
    }

    @Test
    public void updatesAndDeletes() {
        ContentValues values = new ContentValues();
        values.put("last_read", 2500);
        assertEquals(1, resolver.update(HelpfishDataContract.buildTicketUri(5), values, null, null));
        assertEquals(1, ticket(5).unreadMessages);

        long messageId = messages(5).get(0).id;
        values = new ContentValues();
        values.put("status", Message.STATUS_FAILED);
        assertEquals(0, resolver.update(HelpfishDataContract.buildTicketMessageUri(6, messageId), values, null, null));
        assertEquals(1, resolver.update(HelpfishDataContract.buildTicketMessageUri(5, messageId), values, null, null));
        assertEquals(Message.STATUS_FAILED, messages(5).get(0).status);

        assertEquals(1, resolver.delete(HelpfishDataContract.buildTicketMessageUri(5, messageId), null, null));
        assertEquals(3, messages(5).size());
        assertEquals(1, resolver.delete(HelpfishDataContract.buildTicketUri(5), null, null));
        assertNull(ticket(5));
        assertEquals(0, messages(5).size());
        assertEquals(0, unreadNumber());
    }

    @Test
    public void rejectsUnknownUris() {
        Uri unknown = HelpfishDataContract.BASE_URI.buildUpon().appendPath("user").build();
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(HelpfishDataContract.buildTicketUri(5), new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(HelpfishDataContract.UNREAD_MESSAGES_NUMBER_URI, null, null));
    }

    private void insertTicket(long id, int status, long lastRead) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("status", status);
        values.put("last_read", lastRead);
        assertEquals(HelpfishDataContract.buildTicketUri(id), resolver.insert(HelpfishDataContract.TICKETS_URI, values));
    }

    private void insertMessage(long ticketId, long timestamp, int type, String content) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("status", Message.STATUS_SENT);
        values.put("type", type);
        values.put("content", content);
        resolver.insert(HelpfishDataContract.buildTicketMessagesUri(ticketId), values);
    }

    private Ticket ticket(long id) {
        try (Cursor cursor = resolver.query(HelpfishDataContract.buildTicketUri(id), null, null, null, null)) {
            return TicketLoader.cursorToTicket(cursor);
        }
    }

    private List<Message> messages(long ticketId) {
        try (Cursor cursor = resolver.query(HelpfishDataContract.buildTicketMessagesUri(ticketId), null, null, null, null)) {
            return MessagesLoader.cursorToMessagesList(cursor);
        }
    }

    private int unreadNumber() {
        try (Cursor cursor = resolver.query(HelpfishDataContract.UNREAD_MESSAGES_NUMBER_URI, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
