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
    TimeZone timeZone = TimeZone.getDefault();

    private TDConfig(String appId) {
        this.appId = appId;
    }

    // The server url goes unused: this stand-in sends nothing.
    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return new TDConfig(appId);
    }

    public void setDefaultTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    // The mode only changes how events are sent, and this stand-in sends none.
    public void setMode(ModeEnum mode) {
    }

    public String getName() {
        return appId;
    }
}
