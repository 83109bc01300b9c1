/*
 * An activity with no behaviour of its own, which MainActivity starts from its details button.
 */
package com.example.heapdemo;

import android.app.Activity;

public class DetailsActivity extends Activity {
}
