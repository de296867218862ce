package app.hud;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.wehud.web.WebGameActivity;

public final class GeolocationChromeClient extends WebChromeClient {
    public final long generation;
    public final LineDescriptor line;
    public final WebGameActivity activity;
    public final WebView webView;

    public GeolocationChromeClient(WebGameActivity webGameActivity, WebView webView, long generation, LineDescriptor lineDescriptor) {
        this.webView = webView;
        this.line = lineDescriptor;
        this.generation = generation;
        this.activity = webGameActivity;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        activity.handleGeolocationPermissionRequest(webView, line, generation, origin, callback);
    }
}
