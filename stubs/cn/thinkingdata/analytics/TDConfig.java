/*
 * Stand-in for the ThinkingData Android SDK's TDConfig, which no registry here serves: it keeps
 * what the app configures. Only the members that the app calls.
 */
package cn.thinkingdata.analytics;

import android.content.Context;
import java.util.TimeZone;

public class TDConfig {

    public enum ModeEnum { DEBUG, DEBUG_ONLY, NORMAL }

    final String appId;
    final String serverUrl;
    TimeZone timeZone = TimeZone.getDefault();
    ModeEnum mode = ModeEnum.NORMAL;

    private TDConfig(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return new TDConfig(appId, serverUrl);
    }

    public void setDefaultTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void setMode(ModeEnum mode) {
        this.mode = mode;
    }

    public String getName() {
        return appId;
    }
}
