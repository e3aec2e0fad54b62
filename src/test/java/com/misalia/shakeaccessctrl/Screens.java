package com.misalia.shakeaccessctrl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

//Drives the app's screens the way a user does
final class Screens {
	static final String USER_CODE = "12300042";
	static final String USER_CODE_PORT = "60037";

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

	//title bar settings button -> menu item 0
	static SettingActivity settings(ShakeActivity shake) {
		settingsMenu(shake, 0);
		return next(shake, SettingActivity.class);
	}

	static void setDeviceId(String deviceId) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
	}

	//settings -> get user code -> start, the server being 127.0.0.1:port; waits for the toast that ends it
	static UpgradeActivity upgrade(String port) throws InterruptedException {
		ShakeActivity shake = launch();
		Thread.sleep(300);		//the network thread binds its socket
		SettingActivity setting = settings(shake);
		shadowOf((ListView) setting.findViewById(R.id.lv_setting)).performItemClick(1);
		UpgradeActivity upgrade = next(setting, UpgradeActivity.class);
		((EditText) upgrade.findViewById(R.id.et_upgrade_server_ip)).setText("127.0.0.1");
		((EditText) upgrade.findViewById(R.id.et_upgrade_server_port)).setText(port);
		upgrade.findViewById(R.id.btn_upgrade_start).performClick();
		List<String> ends = Arrays.asList(upgrade.getString(R.string.UpgradeSuccess), upgrade.getString(R.string.UpgradeFail));
		for (int i = 0; i < 50 && !ends.contains(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(100);
			idle();
		}
		return upgrade;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
