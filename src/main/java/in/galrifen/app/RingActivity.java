/*
 * Builds a full-screen alarm view in code from the intent extras id, t and b, and turns the screen
 * on over the lock screen. Snooze hands the id, title and body to Alarms.snooze, and Dismiss
 * passes the id to Alarms.dismiss. Both buttons then close the activity.
 */
package in.galrifen.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * What shows when a reminder fires. Full screen, like an alarm.
 */
public class RingActivity extends Activity {

    private int id;
    private String title;
    private String body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API 27 added these activity methods; older versions get the same effect from window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // The screen stays on while the alarm shows, on every API level.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A missing id extra gives 0, which is still passed to snooze or dismiss.
        id    = getIntent().getIntExtra("id", 0);
        title = getIntent().getStringExtra("t");
        body  = getIntent().getStringExtra("b");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#1C1712"));
        int pad = dp(28);
        root.setPadding(pad, pad, pad, pad);

        root.addView(text("4dAi", 16, Color.parseColor("#C9B99A"), false));
        // A null or empty title falls back to Alarm, and an empty body adds no line at all.
        root.addView(text(title != null && !title.isEmpty() ? title : "Alarm",
                34, Color.WHITE, true));
        if (body != null && !body.isEmpty()) {
            root.addView(text(body, 18, Color.parseColor("#E8E0D0"), false));
        }

        Button snooze = button("Snooze 10 min", "#3A3128", "#FFFFFF");
        snooze.setOnClickListener(v -> {
            Alarms.snooze(this, id, title, body);
            finish();
        });
        Button dismiss = button("Dismiss", "#D9A066", "#1C1712");
        dismiss.setOnClickListener(v -> {
            Alarms.dismiss(this, id);
            finish();
        });

        // Each button spans the padded width at 64 dp high.
        LinearLayout.LayoutParams snoozeParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(64));
        snoozeParams.topMargin = dp(18);
        root.addView(snooze, snoozeParams);
        LinearLayout.LayoutParams dismissParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(64));
        dismissParams.topMargin = dp(14);
        root.addView(dismiss, dismissParams);

        setContentView(root);
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(8), 0, dp(8));
        return t;
    }

    private Button button(String label, String bg, String fg) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        b.setTextColor(Color.parseColor(fg));
        GradientDrawable bgd = new GradientDrawable();
        bgd.setColor(Color.parseColor(bg));
        // A 32 dp radius is half the 64 dp button height, which gives fully rounded ends.
        bgd.setCornerRadius(dp(32));
        b.setBackground(bgd);
        return b;
    }

    /**
     * Converts dp to pixels using the screen density, rounded to the nearest pixel: at density
     * 2.75, dp(28) is 77 and dp(64) is 176.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
