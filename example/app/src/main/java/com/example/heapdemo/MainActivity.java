/*
 * Main screen of the demo app, built entirely in code. onCreate lays out two buttons. The details
 * button goes through DetailsClickListener to openDetails, which starts DetailsActivity. The
 * notify button goes through a lambda to postNotification, which posts through the system
 * NotificationManager.
 */
package com.example.heapdemo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button details = new Button(this);
        details.setOnClickListener(new DetailsClickListener(this));
        Button notify = new Button(this);
        // javac compiles this lambda body into a private synthetic method of MainActivity, while
        // the details listener is a class of its own.
        notify.setOnClickListener(view -> postNotification());
        LinearLayout layout = new LinearLayout(this);
        layout.addView(details);
        layout.addView(notify);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void openDetails() {
        startActivity(new Intent(this, DetailsActivity.class));
    }

    private void postNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is fixed at 1, so each post replaces the notification already shown with that id.
        manager.notify(1, new Notification());
    }
}
