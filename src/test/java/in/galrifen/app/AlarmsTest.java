/*
 * Exercises Alarms end to end under Robolectric, using the shadow AlarmManager and
 * NotificationManager instead of real system services. Alarms reach Alarms in three ways: from the
 * page through the FourdaiAlarms plugin, directly through Alarms.set, and from a local HTTP server
 * through RemindJob's fetch. Each test then checks what is scheduled or posted. A fired alarm must
 * end in a notification whose full-screen intent opens RingActivity with the alarm's title and
 * body. The Snooze and Dismiss buttons on that screen must change the schedule, and a failed fetch
 * must leave the existing alarms untouched.
 */
package in.galrifen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * One minute ahead, so both alarms lie in the future when they are scheduled.
     */
    private final long soon = System.currentTimeMillis() + 60_000;
    /**
     * Two alarms, 7 and 8, one millisecond apart; alarm 8 has an empty body, and both tests and
     * the fake server reuse this JSON.
     */
    private final String two = "[{\"id\":7,\"at\":" + soon + ",\"t\":\"Walk\",\"b\":\"Ten minutes\"},"
        + "{\"id\":8,\"at\":" + (soon + 1) + ",\"t\":\"Sleep\",\"b\":\"\"}]";

    @Test
    public void alarmsFromThePageRingFullScreen() throws Exception {
        // Goes through a full MainActivity and the bridge, as the page does; no url is passed, so
        // the stored url becomes null and fetch would do nothing.
        new MainActivityTest().call("FourdaiAlarms", "set", new JSObject().put("alarms", new JSArray(two)));
        List<ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(2, set.size());
        assertEquals(soon, set.get(0).getTriggerAtMs());

        // fireAlarm sends the broadcast, but Ring.onReceive only runs once the main looper is
        // idled.
        alarms.fireAlarm(set.get(0));
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(7);
        // The saved intent is the one Ring built for PendingIntent.getActivity, carrying the
        // broadcast's id, t and b extras.
        Intent ring = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(RingActivity.class.getName(), ring.getComponent().getClassName());
        // The checks rely on RingActivity putting the title at child 1 and the body at child 2 of
        // its root view.
        ViewGroup root = ring(ring);
        assertEquals("Walk", ((TextView) root.getChildAt(1)).getText().toString());
        assertEquals("Ten minutes", ((TextView) root.getChildAt(2)).getText().toString());
    }

    @Test
    public void ringScreenSnoozesOrDismisses() throws Exception {
        Alarms.set(app, new JSONArray(two));
        // The same extras Ring would forward for alarm 8.
        Intent intent = new Intent(app, RingActivity.class).putExtra("id", 8).putExtra("t", "Sleep");
        ViewGroup root = ring(intent);
        root.getChildAt(root.getChildCount() - 2).performClick();   // Snooze 10 min
        List<ScheduledAlarm> set = alarms.getScheduledAlarms();
        // Still two, because snoozing reuses id 8 as the request code and so replaces that
        // PendingIntent rather than adding a third alarm.
        assertEquals(2, set.size());
        // 600_000 ms is ten minutes; the 5 s delta absorbs the time between the click and this
        // assertion.
        assertEquals(System.currentTimeMillis() + 600_000, set.get(1).getTriggerAtMs(), 5_000);

        root = ring(intent);
        root.getChildAt(root.getChildCount() - 1).performClick();   // Dismiss
        // Dismissing 8 leaves only alarm 7, still at soon.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(soon, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void periodicFetchSchedulesTheServersAlarms() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back when the url is saved.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array, so the handler lambda sees the status change made later in the
        // test.
        int[] status = {200};
        server.createContext("/alarms", x -> {
            // A length of 0 makes the server send the body chunked.
            x.sendResponseHeaders(status[0], 0);
            x.getResponseBody().write(two.getBytes());
            x.close();
        });
        server.start();
        Alarms.prefs(app).edit()
            .putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/alarms").apply();
        try {
            fetch();
            assertEquals(2, alarms.getScheduledAlarms().size());
            Alarms.dismiss(app, 7);
            status[0] = 500;
            // With status 500 the stream cannot be read, so set is never called: the alarms are
            // not replaced and one remains, instead of a fresh two.
            fetch();
            assertEquals(1, alarms.getScheduledAlarms().size());
        } finally {
            server.stop(0);
        }
    }

    private void fetch() throws InterruptedException {
        RemindJob job = Robolectric.buildService(RemindJob.class).create().get();
        // true means the job keeps working off the main thread, so the loop below polls for up to
        // 500 × 10 ms = 5 s until it finishes.
        assertTrue(job.onStartJob(null));
        for (int i = 0; i < 500 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(10);
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    private ViewGroup ring(Intent intent) {
        RingActivity activity = Robolectric.buildActivity(RingActivity.class, intent).setup().get();
        // The first child of the content frame is the view RingActivity set as its content.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
