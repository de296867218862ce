package com.wp.ui.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.hud.ActionRunnable;
import app.net.ApiService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 客服二维码页：先显示缓存的二维码和微信号，再在后台拉取最新的。
public class CustomerQRCodeActivity extends Activity {
    private static final String PREFS = "customer_support";
    public ImageView qrImageView;
    public TextView wechatView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(32, 48, 32, 32);
        root.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(this);
        title.setText("联系客服");
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        root.addView(title);
        qrImageView = new ImageView(this);
        qrImageView.setAdjustViewBounds(true);
        root.addView(qrImageView, new LinearLayout.LayoutParams(600, 600));
        wechatView = new TextView(this);
        wechatView.setTextSize(16);
        wechatView.setTextColor(Color.BLACK);
        wechatView.setTextIsSelectable(true);
        wechatView.setText("正在获取客服信息...");
        root.addView(wechatView);
        Button close = new Button(this);
        close.setText("关闭");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close);
        setContentView(root);
        File file = qrFile();
        Bitmap cached = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        showCustomerSupport(cached, getSharedPreferences(PREFS, MODE_PRIVATE).getString("wechatId", ""));
        new Thread(new ActionRunnable(this, 7)).start();
    }

    public void showCustomerSupport(Bitmap bmpOrNull, String wechatId) {
        if (bmpOrNull != null) qrImageView.setImageBitmap(bmpOrNull);
        if (wechatId != null && wechatId.length() > 0) wechatView.setText("客服微信：" + wechatId);
    }

    public String normalizeImageUrl(String imageUrl) {
        String url = imageUrl.trim();
        if (url.startsWith("https://") || url.startsWith("http://")) return url;
        if (url.startsWith("//")) return "https:" + url;
        return ApiService.baseUrl() + (url.startsWith("/") ? "" : "/") + url;
    }

    public Bitmap downloadBitmap(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(12000);
        try (InputStream in = conn.getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } finally {
            conn.disconnect();
        }
    }

    public void cacheCustomerSupport(String resolvedUrl, String wechatId, String updatedAt, Bitmap bmpOrNull) throws Exception {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        if (wechatId.length() > 0) editor.putString("wechatId", wechatId);
        if (bmpOrNull != null) {
            try (OutputStream out = new FileOutputStream(qrFile())) {
                bmpOrNull.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            editor.putString("imageUrl", resolvedUrl);
        }
        editor.putString("updatedAt", updatedAt).apply();
    }

    private File qrFile() {
        return new File(getFilesDir(), "customer_qr.png");
    }
}
