package com.renritec.app;

import android.app.Activity;

/** The Guardian Alert brake screen. */
public class GuardianBrakeActivity extends Activity {
}
