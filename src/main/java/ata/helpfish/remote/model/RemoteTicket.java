/*
 * Gson-mapped ticket with its messages; the public lastReadTimestamp holds the raw value, and
 * getLastReadTimestamp returns it times 1000.
 */
package ata.helpfish.remote.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class RemoteTicket {
    public long id;
    public int status;

    @SerializedName("readMessageTime")
    public long lastReadTimestamp;

    public List<RemoteMessage> messages;

    public long getLastReadTimestamp() {
        return lastReadTimestamp * 1000;
    }
}
