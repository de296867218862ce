package app.beltevo;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiResponse {
    public JSONObject body;
    public String message;
    public JSONArray items;

    public ApiResponse() {
    }
}
