package com.welbenex.rottweilervault.host;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric as Android would, with the update server of this
 * machine, and plays the page. It reads the page's calls, one a line, from the file that the
 * system property "calls" names, and prints each reply as the page receives it:
 * <ul>
 * <li>a message as Capacitor's page bridge posts it ({@code callbackId}, {@code pluginId},
 *     {@code methodName}, {@code options}); with {@code "document": "PATH"} the document picker
 *     that it opens answers with that file, without it the picker is cancelled. An option value
 *     "$name" stands for the field {@code name} of the latest reply that had one, as the page
 *     hands on a token or a fetched description;</li>
 * <li>{@code back ANSWER}: presses Back, and the page answers 'rv-native-back' with ANSWER.</li>
 * </ul>
 * Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        UpdateServer.start();
        Page page = new Page();
        JSONObject remembered = new JSONObject();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("back ")) {
                boolean left = page.back(line.substring(5).trim());
                System.out.println("back: " + (left ? "the app moved to the background" : "the app stayed"));
                continue;
            }
            JSONObject message = new JSONObject(line);
            page.document = message.has("document") ? new File(message.getString("document")) : null;
            JSONObject options = message.optJSONObject("options");
            for (Iterator<String> keys = options == null ? null : options.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                String value = options.optString(key);
                if (value.startsWith("$") && remembered.has(value.substring(1))) {
                    options.put(key, remembered.get(value.substring(1)));
                }
            }
            int opened = page.screens.size();
            JSONObject reply = page.post(message);
            String call = message.getString("callbackId") + " " + message.getString("methodName");
            for (Intent screen : page.screens.subList(opened, page.screens.size())) {
                System.out.println(call + " opened " + screen.getAction() + " " + screen.getData());
            }
            if (reply.getBoolean("success")) {
                JSONObject data = reply.optJSONObject("data");
                for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    remembered.put(key, data.get(key));
                }
                System.out.println(call + " ok " + (data == null ? "" : data.toString()));
            } else {
                System.out.println(call + " error: " + reply.getJSONObject("error").optString("message"));
            }
        }
    }
}
