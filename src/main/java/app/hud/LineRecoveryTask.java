package app.hud;

import android.webkit.WebView;

import com.wehud.web.WebGameActivity;

public final class LineRecoveryTask implements Runnable {
    public final WebView webView;
    public final long generation;
    public final LineDescriptor line;
    public final int kind;
    public final Object owner;

    public LineRecoveryTask(Object owner, WebView webView, long generation, LineDescriptor line, int kind) {
        this.kind = kind;
        this.webView = webView;
        this.generation = generation;
        this.line = line;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WebGameActivity webGameActivity = (WebGameActivity) this.owner;
                if (webGameActivity.isCurrentWebView(this.webView, this.generation, this.line)) {
                    webGameActivity.lineFailureRecoveryPending = false;
                    webGameActivity.showLinePicker();
                    return;
                }
                return;
            case 1:
                WebGameActivity pickerActivity = (WebGameActivity) this.owner;
                if (pickerActivity.isCurrentWebView(this.webView, this.generation, this.line)) {
                    pickerActivity.lineFailureRecoveryPending = false;
                    pickerActivity.showLinePicker();
                    return;
                }
                return;
            default:
                WebGameActivity activity = ((BridgeWebViewClient) this.owner).activity;
                activity.rendererRecoveryPending = false;
                if (!activity.isCurrentWebView(this.webView, this.generation, this.line)) {
                    return;
                }
                if (activity.gameVisible && !activity.isFinishing()) {
                    activity.createAndLoadWebView();
                    return;
                }
                return;
        }
    }
}
