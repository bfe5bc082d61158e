package com.lanvezo;

import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.device.Device;
import com.lanvezo.device.ShadowPhoneActivity;
import com.lanvezo.device.ShadowPhoneActivityGroup;
import com.lanvezo.device.ShadowPhoneContextImpl;
import com.lanvezo.device.ShadowSdkSandboxActivityAuthority;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Base of the tests that run the app as a user does, on the device stand-in (stubs/device): the app
 * starts from nothing, as after a fresh install.
 */
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowPhoneContextImpl.class, ShadowPhoneActivity.class,
		ShadowPhoneActivityGroup.class}, qualifiers = Device.QUALIFIERS)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class DeviceTest extends AppTest {
	protected Device device;

	@Before
	public void startDevice() throws Exception {
		reset(GlobalVar.class, "g_Context");
		reset(com.lanvezo.Epg.EpgFactory.class, "m_epgSearchPage");
		reset(com.lanvezo.common.LocalPlayback.LocalPlaybackDatabase.class, "sDatabase");
		device = new Device(System.out);
	}

	@After
	public void stopDevice() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		System.setSecurityManager(null);
	}

	/** Runs the commands as the start script does. */
	protected void run(String... commands) {
		for (String command : commands) {
			device.command(command);
		}
	}

	/** The visible texts, one string. */
	protected String screen() {
		List<String> texts = device.texts();
		return texts.toString();
	}
}
