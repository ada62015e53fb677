/*
 * React Native module, registered to JavaScript as "UnlockScreenReact", that lets scripts open the
 * incoming-call screen.
 */
package com.peltanor;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class UnlockScreenReactActivity extends ReactContextBaseJavaModule {


    UnlockScreenReactActivity(ReactApplicationContext context){
        super(context);
    }

    @Override
    public String getName(){
        return "UnlockScreenReact";
    }

    @ReactMethod
    void showUnlockScreenActivity(){
        ReactApplicationContext context = getReactApplicationContext();
        Intent intent = new Intent(context, UnlockScreenActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing call screen, which then gets onNewIntent.
        // No "notification" extra is added, so a fresh screen starts without a title or call id.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
}
