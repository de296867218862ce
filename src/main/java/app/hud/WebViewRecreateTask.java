package app.hud;

import com.wehud.web.WebGameActivity;

public final class WebViewRecreateTask implements Runnable {
    public final long generation;
    public final LineDescriptor line;
    public final WebGameActivity activity;

    public WebViewRecreateTask(WebGameActivity webGameActivity, long generation, LineDescriptor lineDescriptor) {
        this.generation = generation;
        this.line = lineDescriptor;
        this.activity = webGameActivity;
    }

    @Override
    public final void run() {
        WebGameActivity webGameActivity = this.activity;
        if (this.generation == webGameActivity.webViewGeneration && webGameActivity.activeLine == this.line) {
            webGameActivity.createAndLoadWebView();
        }
    }
}
