/*
 * Stand-in for the Parse UI login library's ParseLoginBuilder (com.parse.ui.ParseLoginBuilder): it
 * builds the Intent that opens the sign-in screen, here the small ParseLoginActivity stand-in. That
 * screen ends with RESULT_OK once a user is logged in.
 */
package com.parse.ui;

import android.content.Context;
import android.content.Intent;

public class ParseLoginBuilder {
    private final Context context;

    public ParseLoginBuilder(Context context) {
        this.context = context;
    }

    public Intent build() {
        return new Intent(context, ParseLoginActivity.class);
    }
}
