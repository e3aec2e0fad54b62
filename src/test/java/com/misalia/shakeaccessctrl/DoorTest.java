package com.misalia.shakeaccessctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DoorTest {
	private static final String DOOR_PORT = "60080";
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final DeviceManage mDoors = new DeviceManage(mContext);
	private final WifiManager mWifi = mContext.getSystemService(WifiManager.class);
	private StandIn mServer;
	private StandIn mDoor;

	@Before
	public void setUp() throws Exception {
		Screens.setDeviceId("860000000000001");
		mServer = new StandIn("UserCodeServer", Screens.USER_CODE_PORT, Screens.USER_CODE);
		mDoor = new StandIn("DoorController", DOOR_PORT);
	}

	@After
	public void tearDown() throws Exception {
		mServer.stop();
		mDoor.stop();
	}

	//gets the user code from the user-code stand-in; returns the restarted main screen
	private static ShakeActivity register() throws InterruptedException {
		return Screens.next(Screens.upgrade(Screens.USER_CODE_PORT), ShakeActivity.class);
	}

	private static DeviceManageActivity manage(ShakeActivity shake) {
		Screens.settingsMenu(shake, 1);
		return Screens.next(shake, DeviceManageActivity.class);
	}

	private void addDoor(String name, String id, String ssid) {
		mDoors.add(name, id, "127.0.0.1", DOOR_PORT, ssid);
	}

	private static long vibrated() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds();
	}

	//a network the phone knows, SSID in quotes as Android keeps it
	private int configure(String ssid) {
		WifiConfiguration network = new WifiConfiguration();
		network.SSID = "\"" + ssid + "\"";
		return mWifi.addNetwork(network);
	}

	//the phone is on this network; Android reports its SSID in quotes
	private void connectTo(String ssid) {
		WifiInfo info = mWifi.getConnectionInfo();
		shadowOf(info).setSSID(ssid);
		shadowOf(mWifi).setConnectionInfo(info);
	}

	private DeviceInfo door(String name) {
		for (DeviceInfo door : mDoors.getAll()) {
			if (door.name.equals(name)) {
				return door;
			}
		}
		return null;
	}

	private static void set(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	//the door settings screen that "manage" opened; OK hands its result back to "manage"
	private static ConfigActivity config(DeviceManageActivity manage) {
		return Robolectric.buildActivity(ConfigActivity.class, shadowOf(manage).peekNextStartedActivity()).setup().get();
	}

	private static void ok(DeviceManageActivity manage, ConfigActivity config) {
		config.findViewById(R.id.btn_Config).performClick();
		Intent request = shadowOf(manage).getNextStartedActivity();
		shadowOf(manage).receiveResult(request, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
	}

	@Test
	public void unregisteredUserHasNoRight() {
		addDoor("Front", "7", mWifi.getConnectionInfo().getSSID());
		ShakeActivity shake = Screens.launch();

		Screens.settingsMenu(shake, 1);
		assertEquals(shake.getString(R.string.NoRight), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(shake).getNextStartedActivity());

		ShadowToast.reset();
		shake.findViewById(R.id.btn_open).performClick();
		assertEquals(shake.getString(R.string.NoRight), ShadowToast.getTextOfLatestToast());
		assertEquals(0, vibrated());
	}

	@Test
	public void addsDoorAndRefusesBadInput() throws Exception {
		DeviceManageActivity manage = manage(register());
		manage.findViewById(R.id.btn_add).performClick();
		ConfigActivity config = config(manage);
		assertEquals(DeviceInfo.DefaultServerIP, Screens.text(config, R.id.et_ServerIP));

		int[][] fieldAndError = { { R.id.et_config_name, R.string.ErrorDeviceName }, { R.id.et_config_id, R.string.ErrorDeviceID },
				{ R.id.et_ServerIP, R.string.ErrorServerIP }, { R.id.et_ServerIP, R.string.ErrorServerIP },
				{ R.id.et_ServerPort, R.string.ErrorServerPort }, { R.id.et_ServerPort, R.string.ErrorServerPort } };
		String[] bad = { "", "1234567890", "192.168.1", "192.168.1.*", "0", "99999999999" };
		for (int i = 0; i < bad.length; i++) {
			String good = Screens.text(config, fieldAndError[i][0]);
			set(config, fieldAndError[i][0], bad[i]);
			config.findViewById(R.id.btn_Config).performClick();
			assertEquals(config.getString(fieldAndError[i][1]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(config.isFinishing());
			set(config, fieldAndError[i][0], good);
		}
		assertEquals(0, mDoors.getCount());

		set(config, R.id.et_config_name, "Front");
		set(config, R.id.et_ServerIP, "127.0.0.1");
		ok(manage, config);
		assertEquals("Front", mDoors.getIndex(0).name);
		assertEquals("1:  Front", ((ListView) manage.findViewById(R.id.lv_devices)).getAdapter().getItem(0));
	}

	@Test
	public void editsAndDeletesDoors() throws Exception {
		addDoor("Front", "7", "office");
		addDoor("Back", "8", "office");
		DeviceManageActivity manage = manage(register());
		ListView list = (ListView) manage.findViewById(R.id.lv_devices);

		shadowOf(list).performItemClick(0);
		ConfigActivity config = config(manage);
		assertEquals(mDoors.getIndex(0).id, Screens.text(config, R.id.et_config_id));
		set(config, R.id.et_config_name, "Main");
		set(config, R.id.et_config_id, "9");
		ok(manage, config);
		assertEquals(2, mDoors.getCount());
		assertEquals("9", door("Main").id);

		manage.findViewById(R.id.btn_delete).performClick();
		shadowOf(list).performItemClick(1);
		manage.findViewById(R.id.btn_delete_back).performClick();
		assertEquals(2, mDoors.getCount());

		manage.findViewById(R.id.btn_delete).performClick();
		String kept = mDoors.getIndex(0).id;
		shadowOf(list).performItemClick(1);
		manage.findViewById(R.id.btn_delete).performClick();
		assertEquals(1, mDoors.getCount());
		assertEquals(kept, mDoors.getIndex(0).id);

		//add, pressed while ticking doors, ends the ticking: a tap edits again
		manage.findViewById(R.id.btn_delete).performClick();
		manage.findViewById(R.id.btn_add).performClick();
		shadowOf(manage).getNextStartedActivity();
		shadowOf(list).performItemClick(0);
		assertEquals("true", shadowOf(manage).getNextStartedActivity().getStringExtra("ContainDevice"));
	}

	@Test
	public void chosenDoorOpensByButtonAndByShake() throws Exception {
		configure("office");
		connectTo("office");
		addDoor("Front", "7", "office");
		addDoor("Back", "8", "office");
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = mContext.getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(sensor);
		ShakeActivity shake = register();

		shadowOf(shake.getListView()).performItemClick(1);
		String opened = "open door " + mDoors.getIndex(1).id + " for user " + Screens.USER_CODE;
		shake.findViewById(R.id.btn_open).performClick();
		assertEquals(200, vibrated());
		mDoor.expect(opened);

		float[][] readings = { { 0, 0, 9 }, { 0, 0, 9 }, { 30, 30, 9 } };
		for (float[] values : readings) {
			Thread.sleep(100);		//ShakeSensor reads at most every 70 ms
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
		}
		assertEquals(500, vibrated());
		mDoor.expect(opened);
	}

	@Test
	public void doorOnAnotherWifiIsJoinedFirst() throws Exception {
		addDoor("Front", "7", "DoorNet");
		ShakeActivity shake = register();

		shake.findViewById(R.id.btn_open).performClick();
		assertEquals(shake.getString(R.string.WifiConnectError) + "\"DoorNet\"", ShadowToast.getTextOfLatestToast());

		int networkId = configure("DoorNet");
		synchronized (ShadowPausedSystemClock.class) {		//the joining thread's SystemClock.sleep waits here, so it can't time out first
			shake.findViewById(R.id.btn_open).performClick();
			assertEquals(networkId, (int) shadowOf(mWifi).getLastEnabledNetwork().first);

			connectTo("DoorNet");
			shadowOf(mContext.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
					ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		}
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);		//the joining thread hands the send to the main thread
			Screens.idle();
		}
		mDoor.expect("open door 7 for user " + Screens.USER_CODE);		//the first press sent it too
		mDoor.expect("open door 7 for user " + Screens.USER_CODE);		//the thread that joined DoorNet
	}
}
