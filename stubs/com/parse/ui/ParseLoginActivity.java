/*
 * Stand-in for the Parse UI login library's sign-in screen (com.parse.ui.ParseLoginActivity): a user
 * name, a password, and Log in / Sign up buttons that go through ParseUser against the Parse server
 * the app is configured with. It ends with RESULT_OK once logged in; Back ends it with RESULT_CANCELED.
 */
package com.parse.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.view.View;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public class ParseLoginActivity extends Activity {
    private EditText username;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        username = new EditText(this);
        username.setHint("User name");
        password = new EditText(this);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button logIn = new Button(this);
        logIn.setText("Log in");
        Button signUp = new Button(this);
        signUp.setText("Sign up");
        layout.addView(username);
        layout.addView(password);
        layout.addView(logIn);
        layout.addView(signUp);
        setContentView(layout);

        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseUser.logInInBackground(username.getText().toString().trim(), password.getText().toString(), new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        finishIfLoggedIn(e);
                    }
                });
            }
        });
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign up creates the account directly from the two fields shown. The Parse UI
                // library instead opens its own sign-up form for this.
                ParseUser user = new ParseUser();
                user.setUsername(username.getText().toString().trim());
                user.setPassword(password.getText().toString());
                user.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(ParseException e) {
                        finishIfLoggedIn(e);
                    }
                });
            }
        });
    }

    private void finishIfLoggedIn(ParseException e) {
        if (e == null && ParseUser.getCurrentUser() != null) {
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, e != null ? e.getMessage() : "Not logged in", Toast.LENGTH_LONG).show();
        }
    }
}
