/*
 * Stand-in for the ThinkingData Android SDK's ThinkingAnalyticsSDK, which no registry here serves.
 * It sends nothing over the network: it records in memory what the app tracks, so that a run or a
 * test can read it. Only the members that the app calls.
 */
package cn.thinkingdata.analytics;

import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsSDK {

    public static final class Event {
        public final String name;
        public final String time;
        public final String accountId;
        public final JSONObject properties;

        Event(String name, String time, String accountId, JSONObject properties) {
            this.name = name;
            this.time = time;
            this.accountId = accountId;
            this.properties = properties;
        }

        @Override
        public String toString() {
            return name + " " + time + " account=" + accountId + " " + properties;
        }
    }

    final TDConfig config;
    public final List<Event> events = new ArrayList<>();
    public final JSONObject userProperties = new JSONObject();
    public String accountId;
    public long calibratedTime;
    public int thirdPartySharing;
    public int autoTrackTypes;
    public boolean logEnabled;
    TDAnalytics.DynamicSuperPropertiesTracker dynamicSuperProperties;

    ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
    }

    public String getTimeString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(config.timeZone);
        return format.format(date);
    }

    /**
     * The real SDK also attaches its own preset properties, such as device and library fields, to
     * each event; this stub stores only the dynamic super properties and the given properties.
     */
    public void track(String eventName, JSONObject properties) {
        JSONObject merged = new JSONObject();
        if (dynamicSuperProperties != null) {
            copy(dynamicSuperProperties.getDynamicSuperProperties(), merged);
        }
        copy(properties, merged);
        Event event = new Event(eventName, getTimeString(new Date()), accountId, merged);
        events.add(event);
        if (logEnabled) {
            Log.i("ThinkingAnalytics", event.toString());
        }
    }

    public void user_setOnce(JSONObject properties) {
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!userProperties.has(key)) {
                copyKey(properties, userProperties, key);
            }
        }
    }

    private static void copy(JSONObject from, JSONObject to) {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            copyKey(from, to, keys.next());
        }
    }

    private static void copyKey(JSONObject from, JSONObject to, String key) {
        try {
            to.put(key, from.get(key));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
