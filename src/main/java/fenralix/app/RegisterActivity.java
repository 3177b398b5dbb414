/*
 * Lets a user either create an account or, when the "loginstatus" preference is true, edit the
 * stored account, using one form. onCreate finds the fields, sets up hint toggling and character
 * filters, fills the form in edit mode, and wires the submit button. The button checks the fields
 * in a fixed order and stops at the first failure with a message, then starts RegisterMemberTask
 * or ModifyMemberTask. Each task copies the field text on the UI thread, posts a form request in
 * the background, and reads the JSON reply back on the UI thread.
 */
package fenralix.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.widget.PrefsAndText;
import app.render.AppUtils;
import app.upload.InfoDialog;
import app.upload.LoadingDialog;
import http.HttpParam;
import http.RequestParam;

public class RegisterActivity extends FenralixBaseActivity {

    /**
     * The phone number is typed into three separate fields, which the tasks join with hyphens when
     * they build the request.
     */
    public EditText editUserId;
    public EditText editPassword;
    public EditText editEmail;
    public EditText editUserName;
    public EditText editPhone1;
    public EditText editPhone2;
    public EditText editPhone3;

    //계정등록 완료시 이전화면으로 수신하기 위해 선언
    public final Handler finishHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // Any message that reaches this handler ends the screen with RESULT_OK, whatever it
            // contains; returning true marks the message as handled.
            setResult(RESULT_OK);
            finish();

            return true;
        }
    });


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById lookups below, or they find no views.
        setContentView(R.layout.register);

        editUserId = findViewById(R.id.editUserId);
        editPassword = findViewById(R.id.editPassword);
        editEmail = findViewById(R.id.editEmail);
        editUserName = findViewById(R.id.editUserName);
        editPhone1 = findViewById(R.id.editPhone1);
        editPhone2 = findViewById(R.id.editPhone2);
        editPhone3 = findViewById(R.id.editPhone3);

        // The hints are HTML so that the label and the format example show in two grey shades; the
        // focus listeners below rebuild the same strings to restore them.
        String htmlUserId = "<font color='#666766'>아이디</font>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color='#2f2f2f'>아이디(6~12자,영문/숫자조합)</font>";
        String htmlPassword = "<font color='#666766'>비밀번호</font>&nbsp;&nbsp;&nbsp;<font color='#2f2f2f'>비밀번호(6~12자,영문/숫자조합)</font>";
        String htmlEmail = "<font color='#666766'>이메일</font>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color='#2f2f2f'>ex)user@service.example</font>";

        editUserId.setHint(Html.fromHtml(htmlUserId));
        editPassword.setHint(Html.fromHtml(htmlPassword));
        editEmail.setHint(Html.fromHtml(htmlEmail));



        // The hint is cleared while the field has focus and rebuilt when focus leaves, so it never
        // shows next to the cursor.
        editUserId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String htmlUserId = "<font color='#666766'>아이디</font>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color='#2f2f2f'>아이디(6~12자,영문/숫자조합)</font>";
                editUserId.setHint(hasFocus ? "" : Html.fromHtml(htmlUserId));
            }
        });
        // setFilters replaces the whole filter array, so the user ID accepts only what
        // alphanumericFilter lets through.
        editUserId.setFilters(new InputFilter[]{alphanumericFilter});


        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String htmlPassword = "<font color='#666766'>비밀번호</font>&nbsp;&nbsp;&nbsp;<font color='#2f2f2f'>비밀번호(6~12자,영문/숫자조합)</font>";
                editPassword.setHint(hasFocus ? "" : Html.fromHtml(htmlPassword));
            }
        });
        // The password uses the same letters-and-digits filter as the user ID.
        editPassword.setFilters(new InputFilter[]{alphanumericFilter});


        editEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                String htmlEmail = "<font color='#666766'>이메일</font>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color='#2f2f2f'>ex)user@service.example</font>";
                editEmail.setHint(hasFocus ? "" : Html.fromHtml(htmlEmail));
            }
        });
        // The email field allows a wider set of characters, checked by emailCharFilter.
        editEmail.setFilters(new InputFilter[]{emailCharFilter});


        editUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                editUserName.setHint(hasFocus ? "" : "이름");
            }
        });

        // The same preferences file is read again when the button is clicked and inside
        // ModifyMemberTask.
        SharedPreferences sharedPreferences = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

        //자동로그인 상태, 로그아웃 상태 체크
        boolean loginStatus = sharedPreferences.getBoolean("loginstatus", false);

        // The terms and privacy links are wired only for a new registration, because edit mode
        // hides the agreement layouts below.
        if(!loginStatus){
            TextView txtAgree = findViewById(R.id.txtAgree);
            TextView txtPrivacy = findViewById(R.id.txtPrivacy);


            findViewById(R.id.txtPrivacyBtn).setOnClickListener(view -> {
                Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
                intent.putExtra("TITLE", "개인정보 취급방침");
                AppUtils.getServerUrl(RegisterActivity.this);
                intent.putExtra("URL", "https://app100.service.example//service/agreement/private.asp");
                startActivity(intent);
                overridePendingTransition(0, 0);
            });

            findViewById(R.id.txtAgreeBtn).setOnClickListener(view -> {
                Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
                intent.putExtra("TITLE", "이용약관");
                AppUtils.getServerUrl(RegisterActivity.this);
                intent.putExtra("URL", "https://app100.service.example//service/agreement/users.asp");
                startActivity(intent);
                overridePendingTransition(0, 0);
            });
        }


        // In edit mode the stored account fills the form, and the ID and name are locked because
        // they are not editable here.
        if(loginStatus){
            findViewById(R.id.layoutAgreeTitle).setVisibility(View.GONE);
            findViewById(R.id.layoutAgree1).setVisibility(View.GONE);
            findViewById(R.id.layoutAgree2).setVisibility(View.GONE);

            editUserId.setText(sharedPreferences.getString("autologin_userid", ""));
            editUserId.setEnabled(false);
            editUserName.setText(AppUtils.getUserInfo(this).subtitle);
            editUserName.setEnabled(false);
            editEmail.setText(AppUtils.getUserInfo(this).description);

            if(!AppUtils.getUserInfo(this).copyright.equals("")){
                String[] user_mobile = AppUtils.getUserInfo(this).copyright.split("-");
                // The phone fields are filled only when the split yields exactly three parts. For
                // example, "010-1234-5678" fills all three, while a value with no hyphen leaves
                // them empty.
                if(user_mobile.length == 3) {
                    editPhone1.setText(user_mobile[0]);
                    editPhone2.setText(user_mobile[1]);
                    editPhone3.setText(user_mobile[2]);
                }
            }

            ((Button) findViewById(R.id.btnCreateMember)).setText("수정하기");
            ((TextView) findViewById(R.id.txtDetailTitle)).setText("계정관리");
        }


        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        findViewById(R.id.btnCreateMember).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The login flag is read again at click time rather than reusing the value read in
                // onCreate.
                SharedPreferences sharedPreferences = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

                //자동로그인 상태, 로그아웃 상태 체크
                boolean loginStatus = sharedPreferences.getBoolean("loginstatus", false);


                // The user ID is checked only when registering, since in edit mode it is prefilled
                // and disabled. Its length must be 6 to 12, so "abc12" (5 characters) is rejected.
                if(!loginStatus) {

                    if(editUserId.getText().toString().equals("")) {
                        showMessage("아이디를 입력해 주십시오.");
                        return;
                    }else if(editUserId.getText().length() < 6 || editUserId.getText().length() > 12) {
                        showMessage("아이디는 6~12자까지\n 입력가능합니다.");
                        return;
                    }
                }

                // A password is required when registering. In edit mode it is checked only if
                // something was typed; an empty field keeps the current password (see
                // ModifyMemberTask).
                if(!loginStatus || editPassword.getText().length() > 0){
                    if(editPassword.getText().toString().equals("")) {
                        showMessage("비밀번호를 입력해 주십시오.");
                        return;
                    }else if(editPassword.getText().length() < 6 || editPassword.getText().length() > 12) {
                        showMessage("비밀번호는 6~12자까지\n 입력가능합니다.");
                        return;
                    }
                }

                // An email is required in both modes and must match the platform's EMAIL_ADDRESS
                // pattern.
                if(editEmail.getText().toString().equals("")) {
                    showMessage("이메일을 입력해 주십시오.");
                    return;
                }else{
                    final String email = editEmail.getText().toString();

                    final boolean isEmailValid;

                    if (email == null)
                        isEmailValid = false;
                    else
                        isEmailValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();

                    if(!isEmailValid){
                        showMessage("이메일 형식을 확인해 주세요");
                        return;
                    }
                }

                if(editUserName.getText().toString().equals("")){
                    showMessage("이름을 입력해 주십시오.");
                    return;
                }

                // The phone number is optional but all-or-nothing: if any part is filled, all
                // three must be, with lengths 3, 3 to 4, and 4. For example, "010"/"123"/"4567"
                // passes, while "010"/"12345"/"6789" fails.
                if(!editPhone1.getText().toString().equals("") || !editPhone2.getText().toString().equals("") || !editPhone3.getText().toString().equals("")){
                    if(!(!editPhone1.getText().toString().equals("") && !editPhone2.getText().toString().equals("") && !editPhone3.getText().toString().equals(""))){
                        showMessage("핸드폰 번호를 정확히 입력해 주십시오");
                        return;
                    }

                    if(PrefsAndText.textLength(editPhone1) != 3){
                        showMessage("핸드폰 번호를 정확히 입력해 주십시오");
                        return;
                    }else if(PrefsAndText.textLength(editPhone2) < 3 || PrefsAndText.textLength(editPhone2) > 4){
                        showMessage("핸드폰 번호를 정확히 입력해 주십시오");
                        return;
                    }else if(PrefsAndText.textLength(editPhone3) != 4){
                        showMessage("핸드폰 번호를 정확히 입력해 주십시오");
                        return;
                    }
                }

                // Both agreement boxes must be checked only for a new registration; edit mode goes
                // straight to the modify task.
                if(!loginStatus){
                    CheckBox chkAgree = findViewById(R.id.chkAgree);
                    CheckBox chkPrivacy = findViewById(R.id.chkPrivacy);

                    if(!chkAgree.isChecked() || !chkPrivacy.isChecked()){
                        showMessage("이용약관 또는 개인정보 수집에\n동의 하셔야 합니다");
                        return;
                    }

                    new RegisterMemberTask().execute();
                }else{
                    new ModifyMemberTask().execute();
                }
            }
        });
    }

    /**
     * Sends a new-account request. The password and name go in the form body, and the other values
     * go in the query string.
     */
    public class RegisterMemberTask extends AsyncTask<Void, Void, Void> {

        public LoadingDialog progressDialog;

        public String userId, userName, email, phone1, phone2, phone3, password, response = null;

        /**
         * Field values are copied here, on the UI thread, because doInBackground must not read
         * views.
         */
        public void onPreExecute() {

            progressDialog = new LoadingDialog(RegisterActivity.this);
            progressDialog.show();

            userId = editUserId.getText().toString();
            userName = editUserName.getText().toString();
            email = editEmail.getText().toString();
            phone1 = editPhone1.getText().toString();
            phone2 = editPhone2.getText().toString();
            phone3 = editPhone3.getText().toString();
            password = editPassword.getText().toString();
        }

        @Override
        public Void doInBackground(Void... params) {
            AppUtils.getServerUrl(RegisterActivity.this);
            String url = "https://app100.service.example//api/member.class.asp?mode=app_member_regist";

            // Only the email is percent-encoded; the user ID is limited to letters and digits by
            // its input filter.
            url += "&user_id=" + userId;
            url += "&user_email=" + android.net.Uri.encode(email);

            // The mobile number is sent only if some part is filled. Validation has already made
            // sure that means all three parts, e.g. "010-123-4567".
            if(!phone1.equals("") || !phone2.equals("") || !phone3.equals(""))
                url += "&user_mobile=" + phone1 +"-" +phone2+ "-" +phone3;

            ArrayList<HttpParam> params2 = new ArrayList<>();
            params2.add(new RequestParam("user_pw", password));
            params2.add(new RequestParam("user_name", userName));

            try {
                // An IOException leaves response null, so onPostExecute skips parsing and only
                // closes the loading dialog.
                response = AppUtils.postFormEucKr(RegisterActivity.this, url, params2);

            } catch(IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if(response != null) {
                try {
                    JSONObject json = new JSONObject(response);

                    // Success requires both result "success" and result_no "0". Any other reply
                    // shows the server's result_msg instead.
                    if(json.getString("result").equals("success") && json.getString("result_no").equals("0")) {
                        // finishHandler is passed to the dialog, which lets that handler close
                        // this screen with RESULT_OK.
                        new InfoDialog(RegisterActivity.this, "회원가입을 축하합니다.\n로그인후 사용해 주십시오.", finishHandler).show();

                    } else {
                        showMessage(json.getString("result_msg"));
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The dialog is dismissed on every path, including a null response or a parse error.
            progressDialog.dismiss();
        }
    }

    /**
     * Sends an account-change request for the logged-in user, whose ID, SNS values and invitation
     * key come from preferences rather than from the form.
     */
    public class ModifyMemberTask extends AsyncTask<Void, Void, Void> {

        public LoadingDialog progressDialog;

        public String userName, email, password, phone1, phone2, phone3, response;

        /**
         * Field values are copied on the UI thread, as in the registration task.
         */
        public void onPreExecute() {

            progressDialog = new LoadingDialog(RegisterActivity.this);
            progressDialog.show();

            userName = editUserName.getText().toString();
            email = editEmail.getText().toString();
            password = editPassword.getText().toString();
            phone1 = editPhone1.getText().toString();
            phone2 = editPhone2.getText().toString();
            phone3 = editPhone3.getText().toString();
        }

        @Override
        public Void doInBackground(Void... params) {
            SharedPreferences sharedPreferences = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

            AppUtils.getServerUrl(RegisterActivity.this);
            String url = "https://app100.service.example//api/member.class.asp?mode=app_member_change";

            // The user ID comes from the saved autologin value, not from the disabled ID field.
            url += "&user_id=" + sharedPreferences.getString("autologin_userid", "");
            url += "&change_user_email=" + android.net.Uri.encode(email);

            if(!phone1.equals("") || !phone2.equals("") || !phone3.equals(""))
                url += "&change_user_mobile=" + phone1 + "-" +phone2+ "-" +phone3;

            // Missing SNS or invitation values are sent as empty parameters, because getString
            // defaults to "".
            url += "&sns_site=" + sharedPreferences.getString("user_sns_site", "");
            url += "&sns_id=" + sharedPreferences.getString("user_sns_id", "");
            url += "&sns_key=" + sharedPreferences.getString("user_sns_key", "");
            url += "&frkey=" + sharedPreferences.getString("friend_invitation", "");


            ArrayList<HttpParam> params2 = new ArrayList<>();
            // The stored current password (author) is sent as user_pw. change_user_pw is the typed
            // password, or the current one again when the field is empty, so leaving it blank
            // keeps the password unchanged.
            params2.add(new RequestParam("user_pw", AppUtils.getUserInfo(RegisterActivity.this).author));
            params2.add(new RequestParam("change_user_pw", password.length() > 0 ? password : AppUtils.getUserInfo(RegisterActivity.this).author));
            params2.add(new RequestParam("change_user_name", userName));

            try {
                // An IOException leaves response null, so onPostExecute only closes the loading
                // dialog.
                response = AppUtils.postFormEucKr(RegisterActivity.this, url, params2);
                Log.e("Modify Response", response);

            } catch(IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if(response != null) {
                try {
                    JSONObject json = new JSONObject(response);

                    // The success test matches the registration task: result "success" and
                    // result_no "0".
                    if(json.getString("result").equals("success") && json.getString("result_no").equals("0")) {

                        // The in-memory password is updated only when a new one was typed, so the
                        // next change request sends the right current password.
                        if(editPassword.getText().toString().length() > 0)
                            AppUtils.getUserInfo(RegisterActivity.this).author = editPassword.getText().toString();

                        // commit() writes the preference synchronously before the confirmation
                        // dialog appears. The mobile number is stored only when some part was
                        // filled, so an empty form keeps the previous value.
                        getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit().putString("user_email", editEmail.getText().toString()).commit();

                        if(!editPhone1.getText().toString().equals("") || !editPhone2.getText().toString().equals("") || !editPhone3.getText().toString().equals(""))
                            getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit().putString("user_mobile", editPhone1.getText().toString() +"-"+
                                    editPhone2.getText().toString() +"-"+ editPhone3.getText().toString()).commit();

                        // Unlike registration, no handler is passed here, so this confirmation is
                        // not linked to finishHandler.
                        new InfoDialog(RegisterActivity.this, "수정되었습니다.", null).show();
                    }else{
                        showMessage(json.getString("result_msg"));
                    }


                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            // The dialog is dismissed whether or not the reply parsed.
            progressDialog.dismiss();
        }
    }

    /**
     * The whole inserted text is checked against letters and digits. If any character is outside
     * that set, the entire insertion is dropped by returning ""; returning null keeps it. For
     * example, pasting "ab-c" inserts nothing. A deletion has an empty source, which also returns
     * "", so the text is still removed.
     */
    public InputFilter alphanumericFilter = new InputFilter () {
        @Override
        public CharSequence filter(CharSequence source,int start, int end, Spanned dest, int dstart, int dend) {

            Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
            if (!ps.matcher(source).matches()) {
                return "";
            }
            return null;
        }
    };

    /**
     * Works like alphanumericFilter but also allows @, dot, underscore, plus and hyphen. For
     * example, "a.b+c@x" is accepted, while a space anywhere rejects the whole insertion.
     */
    public InputFilter emailCharFilter = new InputFilter () {
        @Override
        public CharSequence filter(CharSequence source,int start, int end, Spanned dest, int dstart, int dend) {

            Pattern ps = Pattern.compile("^[a-zA-Z0-9@._+-]+$");
            if (!ps.matcher(source).matches()) {
                return "";
            }
            return null;
        }
    };
}
