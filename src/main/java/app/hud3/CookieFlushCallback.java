/*
 * Callback for a WebView cookie operation that ignores the value it receives: once any result
 * arrives it flushes the cookie manager and then clears the activity's embeddedWebDataClearing
 * flag, which marks the clearing step as finished.
 */
package app.hud3;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.wp.hook.MainActivity;

public final class CookieFlushCallback implements ValueCallback {
    public final CookieManager cookieManager;

    public final MainActivity activity;

    public CookieFlushCallback(MainActivity activity, CookieManager cookieManager) {
        this.cookieManager = cookieManager;
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        this.cookieManager.flush();
        this.activity.embeddedWebDataClearing = false;
    }
}
