/*
 * Sets, rings, snoozes and cancels the alarms: each is an exact AlarmManager alarm whose broadcast
 * reaches Ring. The ids of the last set are kept so that a new set replaces them.
 */
package in.galrifen.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

final class Alarms {

    /**
     * Notification channel id, shared by the channel that Ring creates and by every notification
     * it posts.
     */
    private static final String CHANNEL = "alarms";
    /**
     * FLAG_UPDATE_CURRENT makes a second PendingIntent with the same request code and intent
     * replace the extras of the one already held, so scheduling an id again replaces its title and
     * body. FLAG_IMMUTABLE keeps the holder from filling in the intent.
     */
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    private Alarms() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("fourdai.alarms", Context.MODE_PRIVATE);
    }

    /** Cancels the alarms set before and schedules these. */
    static void set(Context ctx, JSONArray list) throws JSONException {
        // Ids are stored comma-joined, as "7,8". A first run reads "", which splits into one empty
        // string; the check below skips it, so parseInt never sees it.
        for (String id : prefs(ctx).getString("ids", "").split(",")) {
            if (!id.isEmpty()) dismiss(ctx, Integer.parseInt(id));
        }
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            int id = a.getInt("id");
            // optString gives "" for a missing t or b. A missing id or at makes getInt or getLong
            // throw, and the exception leaves set before the new ids are saved.
            at(ctx, id, a.getLong("at"), a.optString("t"), a.optString("b"));
            // The separator goes only before later ids, so ids 7 and 8 store "7,8". An empty list
            // stores "", and the next set then dismisses nothing.
            ids.append(i == 0 ? "" : ",").append(id);
        }
        prefs(ctx).edit().putString("ids", ids.toString()).apply();
    }

    /** Runs on RemindJob's thread; a failed fetch keeps the alarms already set. */
    static void fetch(Context ctx) {
        String url = prefs(ctx).getString("url", null);
        if (url == null) return;
        // The "\\A" delimiter makes next() return the whole body as one token. An error status
        // makes openStream throw, an empty body makes next() throw, and bad JSON throws too. Each
        // case lands in the catch without touching the alarms.
        try (InputStream in = new URL(url).openStream()) {
            set(ctx, new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        } catch (Exception ignored) {}
    }

    static void snooze(Context ctx, int id, String title, String body) {
        NotificationManagerCompat.from(ctx).cancel(id);
        // Ten minutes is 600000 ms from now. Using the same id gives the same request code, so
        // this replaces any pending alarm for that id instead of adding one.
        at(ctx, id, System.currentTimeMillis() + 10 * 60 * 1000L, title, body);
    }

    static void dismiss(Context ctx, int id) {
        NotificationManagerCompat.from(ctx).cancel(id);
        // A bare intent to Ring still matches the scheduled PendingIntent, because PendingIntent
        // matching ignores extras and keys on the component and the request code id.
        alarmManager(ctx).cancel(ring(ctx, new Intent(ctx, Ring.class), id));
    }

    private static void at(Context ctx, int id, long when, String title, String body) {
        Intent i = new Intent(ctx, Ring.class).putExtra("id", id).putExtra("t", title).putExtra("b", body);
        alarmManager(ctx).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, ring(ctx, i, id));
    }

    private static PendingIntent ring(Context ctx, Intent i, int id) {
        // The request code is the alarm id, so each id owns a separate broadcast even though all
        // of them target Ring.
        return PendingIntent.getBroadcast(ctx, id, i, FLAGS);
    }

    private static AlarmManager alarmManager(Context ctx) {
        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }

    /** Posts the due alarm with a full-screen intent to RingActivity. */
    public static class Ring extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // An intent without an id falls back to 0 for the notification and activity request
            // code.
            int id = intent.getIntExtra("id", 0);
            Uri sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.alarm);
            NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
            // Creating a channel that already exists does not change its sound or importance, so
            // the settings of the first creation stay in force.
            nm.createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                    .setName("Alarms")
                    .setSound(sound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).build())
                    .build());
            // putExtras carries id, t and b over to RingActivity. NEW_TASK is needed because a
            // receiver context has no task to start an activity in.
            Intent show = new Intent(ctx, RingActivity.class).putExtras(intent)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent full = PendingIntent.getActivity(ctx, id, show, FLAGS);
            // The notification id is the alarm id, which is how snooze and dismiss cancel it by id
            // alone.
            nm.notify(id, new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_4dai)
                .setContentTitle(intent.getStringExtra("t"))
                .setContentText(intent.getStringExtra("b"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setSound(sound)
                .setContentIntent(full)
                .setFullScreenIntent(full, true)
                .build());
        }
    }
}
