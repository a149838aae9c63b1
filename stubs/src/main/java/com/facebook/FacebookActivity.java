/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the sign-in screen. It signs in
 * the one account this device holds and returns its token, or cancels when it holds none.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    public static final String EXTRA_TOKEN = "com.facebook.access_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = DeviceAccount.token();
        if (token != null) setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, token));
        else setResult(RESULT_CANCELED);
        finish();
    }
}
