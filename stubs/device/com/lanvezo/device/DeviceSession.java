// Stand-in for the phone (device stand-in, test sources): the JUnit entry that the start script runs.
// It starts the content server stand-in on 18080 (unless something listens there; data from
// -Ddevice.content, default stubs/server), then plays the commands read from standard input on the
// Device until the input ends. Not named *Test, so the normal test run leaves it out.
package com.lanvezo.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowPhoneContextImpl.class, ShadowPhoneActivity.class,
		ShadowPhoneActivityGroup.class}, qualifiers = Device.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceSession {

	@Test
	public void session() throws Exception {
		try {
			Device.startServer(18080, new File(System.getProperty("device.content", "stubs/server")));
		} catch (Exception e) {
			System.out.println("content server not started: " + e);
		}
		// the device reports on standard output; what the app prints goes to standard error, as to a log
		PrintStream console = System.out;
		System.setOut(System.err);
		try {
			new Device(console).run(new BufferedReader(new InputStreamReader(System.in, "UTF-8")));
		} finally {
			System.setOut(console);
		}
	}
}
