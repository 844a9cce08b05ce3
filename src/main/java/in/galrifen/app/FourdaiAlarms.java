/*
 * The page hands its alarms to the app here: alarms is a list of {id, at (epoch ms), t, b}, and url
 * is where RemindJob later fetches the same list through Alarms.fetch.
 */
package in.galrifen.app;

import android.Manifest;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import org.json.JSONException;

// The page asks for the notification permission through the plugin's requestPermissions.
@CapacitorPlugin(name = "FourdaiAlarms",
    permissions = @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS))
public class FourdaiAlarms extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        Alarms.prefs(getContext()).edit().putString("url", call.getString("url")).apply();
        try {
            Alarms.set(getContext(), call.getArray("alarms", new JSArray()));
            call.resolve();
        } catch (JSONException e) {
            call.reject(e.getMessage());
        }
    }
}
