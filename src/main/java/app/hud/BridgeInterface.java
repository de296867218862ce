/*
 * Receives events posted by page script inside a WebView and queues those that pass the activity's
 * bridge checks as a BridgeTask on the activity's handler, which repeats the checks there.
 */
package app.hud;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.wehud.web.WebGameActivity;

public final class BridgeInterface {
    public final WebGameActivity activity;
    public final WebView webView;
    public final LineDescriptor line;
    public final long createdAt;

    public BridgeInterface(WebGameActivity activity, WebView webView, long createdAt, LineDescriptor line) {
        this.activity = activity;
        this.webView = webView;
        this.line = line;
        this.createdAt = createdAt;
    }

    @JavascriptInterface
    public void post(String nonce, String gameEvent, String payload) {
        // Nulls become defaults so the nonce comparison and the queued task always get non-null
        // strings.
        if (nonce == null) nonce = "";
        if (gameEvent == null) gameEvent = "unknown";
        if (payload == null) payload = "";
        if (activity.bridgeAllowedByRemoteConfig()
                && activity.bridgeEnabled
                && activity.bridgeNonce.equals(nonce)) {
            // The view, line and creation time travel with the task so it can check the page again
            // on the handler thread.
            activity.handler.post(new BridgeTask(this, nonce, gameEvent, payload));
        }
    }
}
