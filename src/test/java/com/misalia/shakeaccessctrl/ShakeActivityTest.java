package com.misalia.shakeaccessctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShakeActivityTest {

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void startsInChineseWithoutUserCodeOrDoors() {
		ShakeActivity shake = Screens.launch();

		assertEquals("摇一摇门禁 ( ID: 无用户码 )", Screens.text(shake, R.id.tv_title));
		assertEquals("请添加门禁", Screens.text(shake, R.id.btn_open));
	}

	@Test
	public void listsSavedDoors() {
		DeviceManage doors = new DeviceManage(context());
		doors.add("Front", "1", "127.0.0.1", "8080", "office");
		doors.add("Back", "2", "127.0.0.1", "8080", "office");

		ShakeActivity shake = Screens.launch();

		ListView list = shake.getListView();
		assertEquals(2, list.getAdapter().getCount());
		String names = "";
		for (int i = 0; i < 2; i++) {
			names += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText();
		}
		assertTrue(names, names.contains("Front") && names.contains("Back"));
		assertEquals(shake.getString(R.string.PleaseShakeOrClickMe), Screens.text(shake, R.id.btn_open));
	}

	@Test
	public void keyOfNoWholeBlocksLeavesPhoneUnregistered() {
		context().getSharedPreferences("ShakeAccessCtrlInfo", Context.MODE_PRIVATE).edit().putString("key", "0102").commit();

		ShakeActivity shake = Screens.launch();

		assertEquals("摇一摇门禁 ( ID: 无用户码 )", Screens.text(shake, R.id.tv_title));
	}

	@Test
	public void chosenLanguageIsSavedAndShown() {
		ShakeActivity shake = Screens.launch();
		SettingActivity setting = Screens.settings(shake);

		shadowOf((ListView) setting.findViewById(R.id.lv_setting)).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		setting.findViewById(R.id.btn_setting_save).performClick();

		assertEquals("English", context().getSharedPreferences("ShakeAccessCtrlInfo", Context.MODE_PRIVATE).getString("langue", ""));
		assertTrue(shake.isFinishing());
		ShakeActivity restarted = Screens.next(setting, ShakeActivity.class);
		assertEquals("ShakeAccessCtrl ( ID: No user code )", Screens.text(restarted, R.id.tv_title));
		assertEquals("Please add a door", Screens.text(restarted, R.id.btn_open));
	}

	@Test
	public void backAsksBeforeExit() {
		ShakeActivity shake = Screens.launch();

		AlertDialog dialog = pressBack(shake);
		assertEquals(shake.getString(R.string.SureExit), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		assertFalse(shake.isFinishing());

		pressBack(shake).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertTrue(shake.isFinishing());
	}

	@Test
	public void closedMainScreenEndsItsShakeTimer() throws InterruptedException {
		int before = shakeTimers();
		ActivityController<ShakeActivity> controller = Robolectric.buildActivity(ShakeActivity.class).setup();
		assertEquals(before + 1, shakeTimers());

		controller.pause().stop().destroy();
		assertEquals(before, shakeTimers());
	}

	//live threads running ShakeSensor's timer, counted after they have had time to start or end
	private static int shakeTimers() throws InterruptedException {
		Thread.sleep(200);
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().endsWith("ShakeSensor$ThreadDelay")) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	private static AlertDialog pressBack(ShakeActivity shake) {
		shake.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
