package app.hud;

import com.wehud.web.WebGameActivity;

public final class WebViewRecreateTask implements Runnable {
    public final long generation;
    public final LineDescriptor line;
    public final WebGameActivity activity;

    public WebViewRecreateTask(WebGameActivity activity, long generation, LineDescriptor line) {
        this.generation = generation;
        this.line = line;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.generation == activity.webViewGeneration && activity.activeLine == this.line) {
            activity.createAndLoadWebView();
        }
    }
}
