/*
 * Login screen: it keeps the login button disabled until both fields hold text, then posts the
 * user name, an upper-cased MD5 of the password and the device id to the login URL. On a
 * successful reply it stores the user and token in the application and opens the main activity. A
 * countdown button requests an SMS code for a phone number, and the forgot-password and register
 * links open WebViewActivity pages. When the opener passed a parent refresh id, a cancel button
 * appears that returns RESULT_CANCELED. Header buttons still work because onClick passes every tap
 * to BaseActivity first.
 */
package com.cyrero.wiseface;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cyrero.todays.persists.TokenInfo;
import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.todays.utils.DialogUtil;
import com.cyrero.utils.MD5Utils;
import com.cyrero.utils.PreferenceUtils;
import com.cyrero.wiseface.entity.UserInfo;
import com.cyrero.wiseface.helper.MessageResponse;
import com.cyrero.wiseface.helper.ResourceHelper;
import com.cyrero.wiseface.webview.JavaScriptController;
import com.yanglong.utils.dialog.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements TextWatcher {

    // 发送验证码的倒计时按钮
    private TimeButton timeButton;
    // 取消按钮
    private Button cancelButton;
    // 登录按钮
    private Button loginButton;
    // 清空用户名按钮
    private ImageButton clearUserIdButton;
    // 清空密码按钮
    private ImageButton clearPasswordButton;
    // 用户名输入框
    private EditText userIdEdit;
    // 密码输入框
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the ShowHeader extra is read
        // here and again after the layout is set.
        if (shouldShowHeader()) {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.activity_login);

        if (shouldShowHeader()) {
            // The custom title layout exists only after setFeatureInt, so initHeaderView runs only
            // in this branch. Without a header, the header fields stay null and setTitle falls
            // back to the window title.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    R.layout.header_main);
            this.initHeaderView();
        }

        cancelButton = (Button) findViewById(R.id.left_button_cancel);
        cancelButton.setOnClickListener(this);
        // Hidden by default; supposeGuest shows it again when a parent refresh id is present.
        cancelButton.setVisibility(View.GONE);

        userIdEdit = (EditText) findViewById(R.id.phone_text);
        passwordEdit = (EditText) findViewById(R.id.pas_text);
        userIdEdit.addTextChangedListener(this);
        passwordEdit.addTextChangedListener(this);
        loginButton = (Button) findViewById(R.id.login_btn);
        // Starts disabled; onTextChanged enables it once both fields are non-empty.
        loginButton.setEnabled(false);
        clearUserIdButton = (ImageButton) findViewById(R.id.delete_phone);
        clearPasswordButton = (ImageButton) findViewById(R.id.delete_pas);

        clearPasswordButton.setOnClickListener(this);
        clearUserIdButton.setOnClickListener(this);

        // 自定义控件使用
        timeButton = (TimeButton) findViewById(R.id.login_msg_code);
        timeButton.onCreate(savedInstanceState);
        // The countdown length is set to 60 * 1000 = 60000, and the chained setters give the text
        // placed before and after the count.
        timeButton.setTextAfter("秒").setTextBefore("验证码").setLenght(60 * 1000);
        timeButton.setOnClickListener(this);

        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.login_register).setOnClickListener(this);
        findViewById(R.id.login_forget_pas).setOnClickListener(this);

        // Prefills the saved login name. The watcher is already attached, so this runs
        // onTextChanged, but the button stays disabled until a password is typed.
        PreferenceUtils pref = new PreferenceUtils(this);
        String loginName = pref.get("_WiseLoginName");
        userIdEdit.setText(loginName);
        supposeGuest();
    }

    /**
     * A non-empty parent refresh id means the opener passed its own id, as
     * BaseActivity.doActionByUrl does, so the user is given a way back through the cancel button.
     */
    protected void supposeGuest() {
        if (!TextUtils.isEmpty(getParentRefreshId())) {
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the ShowHeader extra; when it is absent the result is false, giving a window with no
     * title.
     */
    protected boolean shouldShowHeader() {
        return getIntent().getBooleanExtra("ShowHeader", false);
    }

    @Override
    public void onClick(View btn) {
        // The base handling runs first, so the header's back, right and alternative buttons keep
        // working alongside the ids below.
        super.onClick(btn);
        int btnId = btn.getId();
        if (btnId == R.id.delete_pas) {
            passwordEdit.setText("");
            passwordEdit.requestFocus();
        } else if (btnId == R.id.delete_phone) {
            userIdEdit.setText("");
            userIdEdit.requestFocus();
        } else if (btnId == R.id.login_btn) {
            doLogin(btn);
        } else if (btnId == R.id.login_forget_pas) {
            doForgetPassword(btn);
        } else if (btnId == R.id.login_register) {
            doRegister(btn);
        } else if (btnId == R.id.left_button_cancel) {
            // RESULT_CANCELED is not RESULT_CANCEL_ALL, so the opener's onActivityResult does not
            // cascade, and only this screen closes.
            setResult(RESULT_CANCELED);
            finish();
        } else if (btnId == R.id.login_msg_code) {
            SendSmsToPost();
        }
    }

    /**
     * Sends the SMS code request only when the name matches telRegex; any other non-blank name
     * gets the empty-name alert. A name of only spaces passes the first check but fails the blank
     * check, so nothing is sent and no alert shows.
     */
    private void SendSmsToPost() {

        // Matches a 1, then a 3, 5 or 8, then nine more digits, eleven digits in all; a string
        // starting with 12, or one with only ten digits, fails.
        String telRegex = "[1][358]\\d{9}";
        if (TextUtils.isEmpty(getUserName())) {
            DialogUtil
                    .alert(LoginActivity.this,getString(R.string.msg_username_empty));
        } else {
            // 定义请求数据参数
            Map<String, String> params = new HashMap<String, String>();
            // 得到服务器短信请求地址
            int resUrl = ResourceHelper.parseResource(LoginActivity.this,"R.string.get_login_code_url");
            // 得到设备ID
            String deviceId = ApplicationUtils.getApplication(this).getDeviceId_2();
            // 标头验证码
            params.put("DeviceId", deviceId);
            params.put("Auth", "YOUR_AUTH_KEY");
            params.put("Phone", getUserName());

            // 验证用户输入数据
            if (getUserName() != null
                    && getUserName().trim().length() > 0) {
                // 验证输入手机号是否合法
                boolean isPn = getUserName().trim().matches(telRegex);
                // 合法则发送验证码
                if (isPn) {
                    MessageResponse.execute(LoginActivity.this, getString(resUrl),
                            params, new MessageResponse.OnTaskExecuteListener() {

                        private Dialog _loginDialog;

                        @Override
                        public void onPreExecute() {
                            _loginDialog = DialogUtils.loadingData(
                                    LoginActivity.this, getString(R.string.login_code));
                            _loginDialog.show();
                        }

                        @Override
                        public void onPostExecute(MessageResponse resp) {
                            // Only the loading dialog is closed; the reply is not read.
                            _loginDialog.dismiss();
                        }
                    });
                } else {
                    DialogUtil.alert(LoginActivity.this,
                            getString(R.string.msg_username_empty));
                }
            }
        }
    }

    /**
     * Returns the raw text, not trimmed: doLogin sends it as typed, while SendSmsToPost trims it
     * before matching.
     */
    private String getUserName() {
        return userIdEdit.getText().toString();
    }

    private String getPassword() {
        return passwordEdit.getText().toString();
    }

    /**
     * Builds the page address from a string resource looked up by name and made server-relative,
     * then opens it in WebViewActivity with a title and no alternative button. The result arrives
     * in onActivityResult under NEW_WEBPAGE_REQUECE_CODE.
     */
    public void doForgetPassword(View btn) {
        Intent data = new Intent(this, WebViewActivity.class);
        int resUrl = ResourceHelper.parseResource(LoginActivity.this,"R.string.forgetpwd_url");
        int resTitle = ResourceHelper.parseResource(LoginActivity.this,"R.string.login_forget_pas");
        String forgetPwdUrl = ApplicationUtils.getServerRelativeAddress(LoginActivity.this, getString(resUrl));
        data.putExtra(WebViewActivity.WebViewInitUrl, forgetPwdUrl);
        data.putExtra(WebViewActivity.WebViewTitle, getString(resTitle));
        data.putExtra(WebViewActivity.WebViewAlternativeButton, false);
        startActivityForResult(data, JavaScriptController.NEW_WEBPAGE_REQUECE_CODE);
    }

    /**
     * Same flow as doForgetPassword, using the register URL and title.
     */
    public void doRegister(View btn) {
        Intent data = new Intent(this, WebViewActivity.class);
        int resUrl = ResourceHelper.parseResource(this,
                "R.string.register_url");
        int resTitle = ResourceHelper.parseResource(this,
                "R.string.login_register");
        String registerUrl = ApplicationUtils.getServerRelativeAddress(this,
                getString(resUrl));
        data.putExtra(WebViewActivity.WebViewInitUrl, registerUrl);
        data.putExtra(WebViewActivity.WebViewTitle, getString(resTitle));
        data.putExtra(WebViewActivity.WebViewAlternativeButton, false);
        startActivityForResult(data, JavaScriptController.NEW_WEBPAGE_REQUECE_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == JavaScriptController.NEW_WEBPAGE_REQUECE_CODE
                && resultCode == 1001) {
            finish();
        }
    }

    /**
     * Checks the input, then posts userName, password and deviceId. The button is disabled while
     * the request runs, so a second tap cannot start another login.
     */
    public void doLogin(final View btn) {
        // 首先检查输入
        Map<String, String> params = new HashMap<String, String>();

        params.put("userName", getUserName());

        // md5加密
        params.put("password",
                MD5Utils.get32MD5(getPassword()).toUpperCase());
        params.put("deviceId", ApplicationUtils.getApplication(this)
                .getDeviceId_2());
        if (TextUtils.isEmpty(params.get("userName"))) {
            DialogUtil
                    .alert(LoginActivity.this,
                            getString(R.string.msg_username_empty));
        } else if (TextUtils.isEmpty(params.get("password"))) {
            DialogUtil
                    .alert(LoginActivity.this,
                            getString(R.string.msg_password_empty));
        } else {
            // 进行后台调用并处理结果
            btn.setEnabled(false);
            WiseApplication wapp = (WiseApplication) ApplicationUtils
                    .getApplication(this);
            wapp.removeCookie();
            int resUrl = ResourceHelper.parseResource(this,"R.string.login_url");
            MessageResponse.execute(LoginActivity.this, getString(resUrl),
                    params, new MessageResponse.OnTaskExecuteListener() {

                        private Dialog _loginDialog;

                        @Override
                        public void onPreExecute() {
                            _loginDialog = DialogUtils.loadingData(
                                    LoginActivity.this, getString(R.string.msg_doing_login));
                            _loginDialog.show();
                        }

                        @Override
                        public void onPostExecute(MessageResponse resp) {
                            _loginDialog.dismiss();
                            // A null reply shows the generic login-failed message. A reply that is
                            // not SUCCESS, or that carries no result object, shows the
                            // user-password message instead.
                            if (resp == null) {
                                DialogUtil.alert(LoginActivity.this,
                                        getString(R.string.msg_login_failed));
                            } else {
                                if (resp.getStatus() == MessageResponse.SUCCESS) {
                                    JSONObject json = resp.getResultsAsOne();
                                    if (json != null) {
                                        // The user is saved with the typed name and an empty
                                        // password. The other fields come from the JSON, where
                                        // optString gives an empty string for a missing key.
                                        UserInfo user = new UserInfo();
                                        user.setUserName(getUserName());
                                        user.setPassword(""); // the password is not kept
                                        user.setFullName(json
                                                .optString("fullName"));
                                        user.setMobile(json
                                                .optString("mobile"));
                                        user.setUserId(json
                                                .optString("userId"));
                                        user.setUserAvator(json
                                                .optString("userAvator"));
                                        ApplicationUtils
                                                .getApplication(LoginActivity.this)
                                                .saveCurrentUserInfo(user);

                                        TokenInfo token = new TokenInfo();
                                        token.setFullName(json
                                                .optString("fullName"));
                                        // The session token comes from "SessionToken" when that is
                                        // non-empty, otherwise from "sessionToken", so either
                                        // spelling from the server works; when both are absent it
                                        // is an empty string.
                                        if (!TextUtils
                                                .isEmpty(json
                                                        .optString("SessionToken"))) {
                                            token.setSessionToken(json
                                                    .optString("SessionToken"));
                                        } else {
                                            token.setSessionToken(json
                                                    .optString("sessionToken"));
                                        }
                                        token.setToken(json
                                                .optString("token"));
                                        token.setUserId(json
                                                .optString("userId"));
                                        ApplicationUtils
                                                .getApplication(LoginActivity.this)
                                                .saveCurrentToken(token);

                                        // Both branches open the application's main activity and
                                        // finish this screen, so the outcome does not depend on
                                        // how the screen was opened.
                                        if (isCalledByRequireLogin()) {
                                            Intent intent = new Intent(
                                                    LoginActivity.this,
                                                    ApplicationUtils
                                                            .getApplication(LoginActivity.this)
                                                            .getMainActivityClass());
                                            startActivity(intent);
                                            LoginActivity.this.finish();
                                        } else {
                                            Intent intent = new Intent(
                                                    LoginActivity.this,
                                                    ApplicationUtils
                                                            .getApplication(LoginActivity.this)
                                                            .getMainActivityClass());
                                            startActivity(intent);
                                            LoginActivity.this.finish();
                                        }
                                    } else {
                                        DialogUtil.alert(LoginActivity.this,
                                                getString(R.string.msg_userpassword_failed));
                                    }
                                } else {
                                    DialogUtil.alert(LoginActivity.this,
                                            getString(R.string.msg_userpassword_failed));
                                }
                                // Runs after any non-null reply, so the user can retry after a
                                // rejected login; on success the screen is already finishing.
                                btn.setEnabled(true);
                            }

                        }
                    });
        }
    }

    /**
     * Same lookup as the inherited version: the extra the opener set under PARENT_REFRESH_ID, or
     * null when it is absent.
     */
    @Override
    public String getParentRefreshId() {
        return getIntent().getStringExtra(BaseActivity.PARENT_REFRESH_ID);
    }

    /**
     * True when the opener passed a non-empty refresh id; supposeGuest uses the same test to show
     * the cancel button.
     */
    public boolean isCalledByRequireLogin() {
        return !TextUtils.isEmpty(getParentRefreshId());
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start,
            int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start,
            int before, int count) {
        String userName = userIdEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        if (userName.length() != 0 && password.length() != 0) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }

}
