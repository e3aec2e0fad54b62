package com.misalia.shakeaccessctrl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

//Drives the app's screens the way a user does
final class Screens {

	//starts the app from the manifest's launcher intent
	static ShakeActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return next(intent, ShakeActivity.class);
	}

	//starts the screen that "from" asked for last
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		return next(shadowOf(from).getNextStartedActivity(), cls);
	}

	private static <T extends Activity> T next(Intent intent, Class<T> cls) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	//title bar settings button, then an item of its menu
	static void settingsMenu(ShakeActivity shake, int item) {
		shake.findViewById(R.id.btn_setting).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
