/*
 * Stand-in for the ThinkingData Android SDK's TDAnalytics, which no registry here serves: the static
 * calls act on the instance that init made last. Only the members that the app calls.
 */
package cn.thinkingdata.analytics;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class TDAnalytics {

    public interface DynamicSuperPropertiesTracker {
        JSONObject getDynamicSuperProperties();
    }

    public static final Map<String, ThinkingAnalyticsSDK> sInstances = new HashMap<>();

    private static ThinkingAnalyticsSDK instance;

    public static void init(TDConfig config) {
        instance = new ThinkingAnalyticsSDK(config);
        sInstances.put(config.getName(), instance);
    }

    public static void calibrateTime(long timestamp) {
        instance.calibratedTime = timestamp;
    }

    public static void login(String accountId) {
        instance.accountId = accountId;
    }

    public static void enableThirdPartySharing(int types) {
        instance.thirdPartySharing = types;
    }

    public static void enableAutoTrack(int types) {
        instance.autoTrackTypes = types;
    }

    public static void enableLog(boolean enable) {
        instance.logEnabled = enable;
    }

    public static void setDynamicSuperProperties(DynamicSuperPropertiesTracker tracker) {
        instance.dynamicSuperProperties = tracker;
    }
}
