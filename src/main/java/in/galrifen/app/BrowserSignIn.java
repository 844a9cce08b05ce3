/*
 * Begins the browser sign-in that MainActivity.signedIn finishes. open saves a fresh verifier v and
 * its start time t in fourdai.signin, then opens the page's URL in the device browser with c, the
 * SHA-256 of the verifier, so that the server can tie the returning key to it.
 */
package in.galrifen.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

@CapacitorPlugin(name = "BrowserSignIn")
public class BrowserSignIn extends Plugin {

    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    @PluginMethod
    public void open(PluginCall call) throws Exception {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String verifier = Base64.encodeToString(random, B64);
        getContext().getSharedPreferences("fourdai.signin", Context.MODE_PRIVATE).edit()
            .putString("v", verifier)
            .putLong("t", System.currentTimeMillis())
            .apply();

        byte[] challenge = MessageDigest.getInstance("SHA-256")
            .digest(verifier.getBytes(StandardCharsets.US_ASCII));
        Uri url = Uri.parse(call.getString("url")).buildUpon()
            .appendQueryParameter("c", Base64.encodeToString(challenge, B64))
            .build();
        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, url));
        call.resolve();
    }
}
