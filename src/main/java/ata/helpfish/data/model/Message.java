/*
 * Immutable chat message model that an Android Parcel can carry between components, with type and
 * status kept as small int codes that the is* helpers test. The Parcel constructor and
 * writeToParcel must handle the seven fields in the same order and with the same widths, so adding
 * a field means changing both.
 */
package ata.helpfish.data.model;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("WeakerAccess")
public class Message implements Parcelable {
    /**
     * Type codes tested by isUserMessage, isAgentMessage and isSystemMessage; any other value
     * makes all three return false.
     */
    public static final int TYPE_USER = 1;
    public static final int TYPE_AGENT = 2;
    public static final int TYPE_SYSTEM = 3;

    /**
     * Status codes; isSending, isSent and isFailed each test one exact value, so an unknown status
     * answers false to all three.
     */
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_FAILED = 2;

    public final long id;
    public final long backendId;
    public final long ticketId;

    public final long timestamp;
    public final int status;
    public final int type;
    public final String content;

    public Message(long id, long backendId, long ticketId, long timestamp, int status, int type, String content) {
        this.id = id;
        this.backendId = backendId;
        this.ticketId = ticketId;
        this.timestamp = timestamp;
        this.status = status;
        this.type = type;
        this.content = content;
    }

    public boolean isUserMessage() {
        return type == TYPE_USER;
    }

    public boolean isAgentMessage() {
        return type == TYPE_AGENT;
    }

    public boolean isSystemMessage() {
        return type == TYPE_SYSTEM;
    }

    public boolean isSending() {
        return status == STATUS_SENDING;
    }

    public boolean isFailed() {
        return status == STATUS_FAILED;
    }

    public boolean isSent() {
        return status == STATUS_SENT;
    }

    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", backendId=" + backendId +
                ", ticketId=" + ticketId +
                ", timestamp=" + timestamp +
                ", status=" + status +
                ", type=" + type +
                ", content='" + content + '\'' +
                '}';
    }

    ///region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by the Parcelable contract; unparceling goes through the Parcel constructor below.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: four longs, two ints, then the string. A
     * mismatch would shift every later value. Package-private so CREATOR can call it.
     */
    Message(Parcel source) {
        this.id = source.readLong();
        this.backendId = source.readLong();
        this.ticketId = source.readLong();
        this.timestamp = source.readLong();
        this.status = source.readInt();
        this.type = source.readInt();
        this.content = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.backendId);
        dest.writeLong(this.ticketId);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.status);
        dest.writeInt(this.type);
        dest.writeString(this.content);
    }
    ///endregion
}
