/*
 * Shows the incoming-call card over the lock screen. onCreate sets the lock-screen and screen-on
 * behaviour before inflating, binds the views, applies the starting intent and registers with
 * IncomingCallOverlay; onDestroy unregisters. applyLookup lets a later lookup result change the
 * title, subtitle and card style while the screen is up. A new intent for the running activity
 * goes through the same bind. "Open in CRM" hands the phone to MainActivity and closes the card.
 */
package com.telsarix.crm;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The caller-ID overlay that IncomingCallNotifier starts: shows the phone, title and subtitle over
 * the lock screen, and looks different for a matched CRM caller than for an unknown one.
 */
public class IncomingCallActivity extends AppCompatActivity {

    private View card;
    private TextView titleView;
    private TextView subtitleView;
    private TextView phoneView;
    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From 8.1 the activity methods are used; older versions need the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        setContentView(R.layout.activity_incoming_call);
        card = findViewById(R.id.incomingCallCard);
        titleView = findViewById(R.id.incomingCallTitle);
        subtitleView = findViewById(R.id.incomingCallSubtitle);
        phoneView = findViewById(R.id.incomingCallPhone);
        findViewById(R.id.incomingCallClose).setOnClickListener(v -> finish());
        findViewById(R.id.incomingCallOpenCrm).setOnClickListener(v -> openInCrm());
        bind(getIntent());
        // Registers after the views are bound, so an applyLookup that arrives through the overlay
        // finds them set.
        IncomingCallOverlay.register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent.
        setIntent(intent);
        bind(intent);
    }

    @Override
    protected void onDestroy() {
        IncomingCallOverlay.unregister(this);
        super.onDestroy();
    }

    void applyLookup(String title, String subtitle, boolean matched) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
        card.setBackgroundResource(matched ? R.drawable.bg_incoming_call_matched : R.drawable.bg_incoming_call_unknown);
    }

    /** The notification's intent carries only the phone, so the shown text stays as it is then. */
    private void bind(Intent intent) {
        if (intent == null) return;
        String newPhone = intent.getStringExtra("phone");
        // A missing phone extra keeps the phone shown before.
        if (newPhone != null) {
            phone = newPhone;
            phoneView.setText(newPhone);
        }
        // The presence of "title" decides whether lookup text is applied. A missing "matched"
        // defaults to false, which gives the unknown-caller style.
        if (intent.hasExtra("title")) {
            applyLookup(
                intent.getStringExtra("title"),
                intent.getStringExtra("subtitle"),
                intent.getBooleanExtra("matched", false)
            );
        }
    }

    private void openInCrm() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers the phone through
        // its onNewIntent, instead of stacking a new copy. NEW_TASK lets it start from a screen
        // shown over the lock screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("incoming_phone", phone);
        startActivity(intent);
        // Finishing removes the overlay once the CRM is opened.
        finish();
    }
}
