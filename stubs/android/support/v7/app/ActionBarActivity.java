// Stand-in for the support library's (appcompat-v7) ActionBarActivity, which no registry here
// serves: a plain Activity, so that the app's screens build and run with the platform's title bar.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
