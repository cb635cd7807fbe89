package com.welbenex.rottweilervault;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(VaultNative.class);
        registerPlugin(VaultUpdater.class);
        super.onCreate(savedInstanceState);

        // Back navigation is offered to the page first; unless a listener cancels the
        // 'rv-native-back' event, the app is moved to the background.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // With no page to consult, the app goes straight to the background.
                if (bridge == null || bridge.getWebView() == null) {
                    moveTaskToBack(true);
                    return;
                }
                // dispatchEvent returns false only when a listener cancels, so anything but "true"
                // backgrounds the app.
                bridge.getWebView().evaluateJavascript(
                        "!window.dispatchEvent(new Event('rv-native-back', {cancelable:true}))",
                        value -> { if (!"true".equals(value)) moveTaskToBack(true); });
            }
        });
    }
}
