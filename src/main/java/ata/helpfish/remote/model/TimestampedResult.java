/*
 * Generic Gson wrapper that pairs a results payload with a server timestamp, which getTimestamp
 * scales by 1000.
 */
package ata.helpfish.remote.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class TimestampedResult<T> {
    public T results;

    @SerializedName("timestamp")
    private long timestampInSeconds;

    public long getTimestamp() {
        return timestampInSeconds * 1000;
    }
}
