package app.hud;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.wehud.web.WebGameActivity;

import java.util.UUID;

public final class BridgeWebViewClient extends WebViewClient {
    public final WebGameActivity activity;
    public final WebView webView;
    public final long webViewGeneration;
    public final LineDescriptor policy;

    public BridgeWebViewClient(WebGameActivity activity, WebView webView, long webViewGeneration, LineDescriptor policy) {
        this.activity = activity;
        this.webView = webView;
        this.webViewGeneration = webViewGeneration;
        this.policy = policy;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (!activity.isCurrentWebView(view, webViewGeneration, policy)) return;
        activity.bridgeEnabled = false;
        activity.bridgeNonce = "";
        activity.allowedHost = "";
        activity.activeNavigationUrl = url == null ? "" : url;
        long generation = ++activity.pageNavigationGeneration;
        activity.schedulePageLoadTimeout(view, webViewGeneration, policy, generation, activity.activeNavigationUrl);
        if (activity.isDpzx()
                && policy.isBridgeUri(Uri.parse(url == null ? "" : url))) {
            activity.allowedHost = Uri.parse(url == null ? "" : url).getHost() == null
                    ? "" : Uri.parse(url == null ? "" : url).getHost().toLowerCase();
            activity.bridgeNonce = UUID.randomUUID().toString().replace("-", "");
            activity.bridgeEnabled = true;
            activity.injectReadOnlyBridge(webView, webViewGeneration, policy);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        if (!activity.isDpzx()) return;
        long generation = activity.pageNavigationGeneration;
        if (!activity.isCurrentNavigation(view, webViewGeneration, policy, generation, url)) return;
        Uri uri = Uri.parse(url == null ? "" : url);
        if (!policy.isBridgeUri(uri)) return;
        if (!activity.bridgeAllowedByRemoteConfig()) {
            activity.allowedHost = "";
            activity.bridgeNonce = "";
            activity.bridgeEnabled = false;
            activity.setStatus("WPK 实时事件桥已由安全开关暂停", Color.rgb(255, 180, 90));
            return;
        }
        activity.allowedHost = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        if (activity.bridgeNonce.isEmpty())
            activity.bridgeNonce = UUID.randomUUID().toString().replace("-", "");
        activity.bridgeEnabled = true;
        activity.injectReadOnlyBridge(webView, webViewGeneration, policy);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        long generation = activity.pageNavigationGeneration;
        if (!activity.isCurrentNavigation(view, webViewGeneration, policy, generation, url)) return;
        if (activity.lineFailureRecoveryPending) {
            return;
        }
        activity.cancelPageLoadTimeout();
        Uri uri = Uri.parse(url == null ? "" : url);
        String lineId = policy.id;
        if (!policy.isNavigationUri(uri)) {
            activity.allowedHost = "";
            activity.bridgeNonce = "";
            activity.bridgeEnabled = false;
            activity.setStatus("已阻止非受信页面访问事件桥", Color.rgb(255, 180, 90));
            return;
        }

        activity.failedLineIds.remove(lineId);
        activity.clearLineFailure(lineId);
        if (activity.isDpzx()) {
            activity.linePreferences().edit().putString("last_success_line", lineId).apply();
        } else {
            activity.linePreferences().edit()
                    .putString("last_success_line", lineId)
                    .putLong("last_success_at", System.currentTimeMillis())
                    .apply();
        }
        if (!policy.isBridgeUri(uri)) {
            activity.allowedHost = "";
            activity.bridgeNonce = "";
            activity.bridgeEnabled = false;
            activity.setStatus("页面已加载，但当前地址未授权事件桥", Color.rgb(255, 180, 90));
            return;
        }

        if (!activity.bridgeAllowedByRemoteConfig()) {
            activity.allowedHost = "";
            activity.bridgeNonce = "";
            activity.bridgeEnabled = false;
            activity.setStatus("WPK 实时事件桥已由安全开关暂停", Color.rgb(255, 180, 90));
            return;
        }

        activity.allowedHost = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        if (!activity.isDpzx() || activity.bridgeNonce.isEmpty()) {
            activity.bridgeNonce = UUID.randomUUID().toString().replace("-", "");
        }
        activity.bridgeEnabled = true;
        activity.setStatus("页面已加载，正在验证事件桥", WebGameActivity.MUTED);
        activity.injectReadOnlyBridge(webView, webViewGeneration, policy);
    }

    @Override
    public void onReceivedError(
            WebView view,
            WebResourceRequest request,
            WebResourceError error
    ) {
        super.onReceivedError(view, request, error);
        if (request == null || !request.isForMainFrame()) return;
        long generation = activity.pageNavigationGeneration;
        String url = request.getUrl().toString();
        if (!activity.isCurrentNavigation(view, webViewGeneration, policy, generation, url)) return;
        String description = error == null ? "页面加载失败" : String.valueOf(error.getDescription());
        activity.handleLineLoadFailure(view, webViewGeneration, policy, activity.pageNavigationGeneration, request.getUrl().toString(), description);
    }

    @Override
    public void onReceivedHttpError(
            WebView view,
            WebResourceRequest request,
            WebResourceResponse errorResponse
    ) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (request == null || !request.isForMainFrame() || errorResponse == null) return;
        if (errorResponse.getStatusCode() < 400) return;
        long generation = activity.pageNavigationGeneration;
        String url = request.getUrl().toString();
        if (!activity.isCurrentNavigation(view, webViewGeneration, policy, generation, url)) return;
        String description = "HTTP " + errorResponse.getStatusCode();
        activity.handleLineLoadFailure(view, webViewGeneration, policy, activity.pageNavigationGeneration, request.getUrl().toString(), description);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (!activity.isCurrentWebView(view, webViewGeneration, policy)) return true;
        if (activity.rendererRecoveryPending || !activity.gameVisible) return true;
        activity.rendererRecoveryPending = true;
        Toast.makeText(activity, "网页内核已重启，正在重新加载", Toast.LENGTH_SHORT).show();
        activity.handler.postDelayed(new LineRecoveryTask(this, this.webView, this.webViewGeneration, this.policy, 2), 700);
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(
            WebView view,
            WebResourceRequest request
    ) {
        Uri uri = request == null ? null : request.getUrl();
        if (!activity.isCurrentWebView(view, webViewGeneration, policy)) {
            return true;
        }
        return !policy.isNavigationUri(uri);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!activity.isCurrentWebView(view, webViewGeneration, policy)) return true;
        return !policy.isNavigationUri(Uri.parse(url == null ? "" : url));
    }
}
