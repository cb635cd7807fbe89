package com.welbenex.rottweilervault;

import android.os.Bundle;

import androidx.activity.a0_2;

import com.getcapacitor.j_2;

public class MainActivity extends j_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        F0(VaultNative.class);
        F0(VaultUpdater.class);
        super.onCreate(savedInstanceState);

        // Back navigation is offered to the page first; unless a listener cancels the
        // 'rv-native-back' event, the app is moved to the background.
        b().o(this, new a0_2(true) {
            @Override public void d() {
                // With no page to consult, the app goes straight to the background.
                if (H == null || H.I() == null) {
                    moveTaskToBack(true);
                    return;
                }
                // dispatchEvent returns false only when a listener cancels, so anything but "true"
                // backgrounds the app.
                H.I().evaluateJavascript(
                        "!window.dispatchEvent(new Event('rv-native-back', {cancelable:true}))",
                        value -> { if (!"true".equals(value)) moveTaskToBack(true); });
            }
        });
    }
}
