package com.misalia.shakeaccessctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
	private StandIn mServer;

	@Before
	public void setUp() throws Exception {
		Screens.setDeviceId("860000000000001");
		mServer = new StandIn("UserCodeServer", Screens.USER_CODE_PORT, Screens.USER_CODE);
	}

	@After
	public void tearDown() throws Exception {
		mServer.stop();
	}

	private static String savedKey() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ShakeAccessCtrlInfo", Context.MODE_PRIVATE).getString("key", "");
	}

	@Test
	public void userCodeFromServerIsSavedAndShown() throws Exception {
		UpgradeActivity upgrade = Screens.upgrade(Screens.USER_CODE_PORT);

		assertEquals(upgrade.getString(R.string.UpgradeSuccess), ShadowToast.getTextOfLatestToast());
		mServer.expect("acknowledged");
		assertTrue(savedKey().length() > 0);
		ShakeActivity restarted = Screens.next(upgrade, ShakeActivity.class);
		assertTrue(Screens.text(restarted, R.id.tv_title).endsWith("( ID: " + Screens.USER_CODE + " )"));

		Screens.setDeviceId("860000000000002");
		assertTrue(Screens.text(Screens.launch(), R.id.tv_title).endsWith("( ID: 无用户码 )"));
	}

	@Test
	public void noAnswerFails() throws Exception {
		UpgradeActivity upgrade = Screens.upgrade("60038");

		assertEquals(upgrade.getString(R.string.UpgradeFail), ShadowToast.getTextOfLatestToast());
		assertEquals("", savedKey());
	}
}
