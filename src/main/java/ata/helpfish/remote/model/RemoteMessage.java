/*
 * Gson-mapped message from the server; getTimestamp multiplies the stored seconds by 1000, so 12
 * becomes 12000 milliseconds.
 */
package ata.helpfish.remote.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class RemoteMessage {
    public long ticketId;
    public int id;
    public String content;

    @SerializedName("messageType")
    public int type;

    @SerializedName("timestamp")
    private long timestampInSeconds;

    public long getTimestamp() {
        return timestampInSeconds * 1000;
    }
}
