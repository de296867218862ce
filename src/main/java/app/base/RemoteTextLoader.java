package app.base;

import org.json.JSONArray;
import org.json.JSONObject;

import app.hud3.BackendCall;

// Loads the server's announcement and notice texts after a login; the profile page shows them.
public final class RemoteTextLoader implements Runnable {
    public static volatile String announcement = "";
    public static volatile String notice = "";

    public static void startTextFetch() {
        new Thread(new RemoteTextLoader(), "WeHUD-remote-text").start();
    }

    @Override
    public void run() {
        announcement = fetch(6, announcement);
        notice = fetch(7, notice);
    }

    private static String fetch(int mode, String fallback) {
        try {
            JSONObject root = new JSONObject(new BackendCall(mode).call());
            Object data = root.opt("data");
            if (data instanceof JSONArray) data = ((JSONArray) data).opt(0);
            if (data instanceof JSONObject) {
                JSONObject item = (JSONObject) data;
                return item.optString("content", item.optString("title", "")).trim();
            }
            return data == null || data == JSONObject.NULL ? "" : String.valueOf(data).trim();
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
