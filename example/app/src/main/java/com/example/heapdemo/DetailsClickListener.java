/*
 * Click listener that sends each click to the MainActivity it was built with, which then opens
 * DetailsActivity.
 */
package com.example.heapdemo;

import android.view.View;

class DetailsClickListener implements View.OnClickListener {
    private final MainActivity activity;

    DetailsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openDetails();
    }
}
