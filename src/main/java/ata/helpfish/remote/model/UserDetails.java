/*
 * Device and app version metadata that Gson serializes as one usermeta object of string entries
 * under three fixed keys. The map is filled only in the constructor and has no setters, so it
 * holds exactly these three keys, even when a value is null.
 */
package ata.helpfish.remote.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class UserDetails {
    private static final String HARDWARE_VERSION_KEY = "hardwareVersion";
    private static final String OS_VERSION_KEY = "osVersion";
    private static final String APP_VERSION_KEY = "bundleVersion";

    @SerializedName("usermeta")
    private final Map<String, String> metadata = new HashMap<>();

    public UserDetails(String hardwareVersion, String osVersion, String appVersion) {
        metadata.put(HARDWARE_VERSION_KEY, hardwareVersion);
        metadata.put(OS_VERSION_KEY, osVersion);
        metadata.put(APP_VERSION_KEY, appVersion);
    }

    @Override
    public String toString() {
        return "UserDetails{" +
               "metadata=" + metadata +
               '}';
    }
}
