/*
 * Immutable ticket summary, Parcelable like Message, that bundles the status code, read-tracking
 * fields and the latest Message. isActive counts only the two pending status codes as open. The
 * Message is nested through writeParcelable and readParcelable, so a null lastMessage comes back
 * as null.
 */
package ata.helpfish.data.model;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("WeakerAccess")
public class Ticket implements Parcelable {
    /**
     * Status codes are private, so outside code sees only the raw status int and isActive.
     */
    private static final int STATUS_RESOLVED_BY_AGENT = 1;
    private static final int STATUS_PENDING_AGENT = 2;
    private static final int STATUS_PENDING_USER = 3;
    private static final int STATUS_CLOSED_RESOLVED = 4;
    private static final int STATUS_CLOSED_UNRESOLVED = 5;

    public final long id;
    public final int status;

    public final long lastReadTimestamp;
    public final int unreadMessages;
    public final Message lastMessage;

    public Ticket(long id, int status, long lastReadTimestamp, int unreadMessages, Message lastMessage) {
        this.id = id;
        this.status = status;
        this.lastReadTimestamp = lastReadTimestamp;
        this.unreadMessages = unreadMessages;
        this.lastMessage = lastMessage;
    }

    /**
     * Example: status 3 returns true; status 4, or an unknown 9, returns false.
     */
    public boolean isActive() {
        switch (status) {
            case STATUS_PENDING_AGENT:
            case STATUS_PENDING_USER:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return "RemoteTicket{" +
                "id=" + id +
                ", status=" + status +
                ", lastReadTimestamp=" + lastReadTimestamp +
                ", unreadMessages=" + unreadMessages +
                ", lastMessage='" + lastMessage + '\'' +
                '}';
    }

    ///region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Ticket> CREATOR = new Creator<Ticket>() {
        @Override
        public Ticket createFromParcel(Parcel source) {
            return new Ticket(source);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };

    /**
     * Order must match writeToParcel: long, int, long, int, then the nested Message. Message's
     * class loader is passed so the framework can find Message.CREATOR.
     */
    private Ticket(Parcel source) {
        this.id = source.readLong();
        this.status = source.readInt();
        this.lastReadTimestamp = source.readLong();
        this.unreadMessages = source.readInt();
        this.lastMessage = source.readParcelable(Message.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.status);
        dest.writeLong(this.lastReadTimestamp);
        dest.writeInt(this.unreadMessages);
        dest.writeParcelable(this.lastMessage, 0);
    }
    ///endregion
}
