package app.hud;

import android.webkit.WebView;

import com.wehud.web.WebGameActivity;

public final class LoadTimeoutTask implements Runnable {
    public final long navigationStamp;
    public final LineDescriptor line;
    public final String url;
    public final WebGameActivity activity;
    public final WebView webView;
    public final long webViewGeneration;

    public LoadTimeoutTask(WebGameActivity activity, WebView webView, long webViewGeneration, LineDescriptor line, long navigationStamp, String url) {
        this.webView = webView;
        this.webViewGeneration = webViewGeneration;
        this.line = line;
        this.navigationStamp = navigationStamp;
        this.url = url;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.isCurrentNavigation(this.webView, this.webViewGeneration, this.line, this.navigationStamp, this.url) && this.activity.gameVisible) {
            this.activity.handleLineLoadFailure(this.webView, this.webViewGeneration, this.line, this.navigationStamp, this.url, "页面加载超时");
        }
    }
}
