package com.calrelix.emdm.application;

import android.app.Activity;

/**
 * Base class of the app's own screens.
 */
public class ActivityBase extends Activity {
}
