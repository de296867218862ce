/*
 * Starts MainActivity under Robolectric and prints the visible text of its window as an indented
 * tree. The state written first points backendBaseUrl at the shared backend instance. commit()
 * writes it synchronously, so it is in place before setup() creates the activity.
 */
package com.wp.hook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.BackendStandIn;

/** The start command (README): the launcher's part, run in Robolectric against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {
    @Test
    public void launch() throws Exception {
        BackendStandIn backend = BackendStandIn.shared();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("aihub_state", Context.MODE_PRIVATE).edit()
                .putString("state_json", new JSONObject().put("backendBaseUrl", backend.baseUrl()).toString())
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Returns on invisible views, so their whole subtree is skipped. EditTexts print their
        // content, or their hint when empty, in brackets. Other TextViews print only when
        // non-empty, and indent grows by one space per level.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println(indent + "[" + (edit.getText().length() > 0 ? edit.getText() : edit.getHint()) + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + " ");
        }
    }
}
