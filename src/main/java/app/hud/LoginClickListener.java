package app.hud;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wehud.web.WebGameActivity;

public final class LoginClickListener implements View.OnClickListener {
    public final EditText phoneInput;
    public final EditText passwordInput;
    public final TextView statusView;
    public final Button loginButton;
    public final WebGameActivity activity;

    public LoginClickListener(WebGameActivity activity, EditText phoneInput, EditText passwordInput,
                              TextView statusView, Button loginButton) {
        this.phoneInput = phoneInput;
        this.passwordInput = passwordInput;
        this.statusView = statusView;
        this.loginButton = loginButton;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String phone = WebGameActivity.text(phoneInput);
        String password = WebGameActivity.text(passwordInput);
        if (phone.length() != 11 || password.length() == 0) {
            statusView.setText("请输入正确手机号和密码");
            return;
        }
        loginButton.setEnabled(false);
        statusView.setText("登录中...");
        activity.login(phone, password, loginButton, statusView);
    }
}
