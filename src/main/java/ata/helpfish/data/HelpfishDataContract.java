/*
 * Builds the provider's content URIs from ids and reads the ids back out of their path segments. A
 * message item has the path ticket/{ticketId}/message/{messageId}, so segment 1 holds the ticket
 * id and segment 3 the message id.
 */
package ata.helpfish.data;

import android.content.ContentUris;
import android.net.Uri;

/**
 * URIs served by HelpfishContentProvider: ticket, ticket/#, ticket/#/message,
 * ticket/#/message/# and message/unread_number.
 */
public final class HelpfishDataContract {
    public static final String AUTHORITY = "ata.kraken.heckfire.helpfish.data";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri TICKETS_URI = BASE_URI.buildUpon().appendPath("ticket").build();
    public static final Uri UNREAD_MESSAGES_NUMBER_URI =
            BASE_URI.buildUpon().appendPath("message").appendPath("unread_number").build();

    private HelpfishDataContract() {}

    public static Uri buildTicketUri(long ticketId) {
        return ContentUris.withAppendedId(TICKETS_URI, ticketId);
    }

    public static Uri buildTicketMessagesUri(long ticketId) {
        // The messages path nests under a ticket item URI.
        return buildTicketUri(ticketId).buildUpon().appendPath("message").build();
    }

    public static Uri buildTicketMessageUri(long ticketId, long messageId) {
        return ContentUris.withAppendedId(buildTicketMessagesUri(ticketId), messageId);
    }

    public static long getTicketIdFromUri(Uri uri) {
        // Example: for …/ticket/7/message/12 the segments are [ticket, 7, message, 12], so this
        // returns 7; TICKETS_URI has no segment 1 and throws.
        return Long.parseLong(uri.getPathSegments().get(1));
    }

    public static long getMessageIdFromUri(Uri uri) {
        // Same example gives 12; only a message item URI has a fourth segment.
        return Long.parseLong(uri.getPathSegments().get(3));
    }
}
