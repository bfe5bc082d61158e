// Stand-in for the phone (device stand-in, test sources): the JUnit entry that the start script runs.
// It starts the content server stand-in on 18080 (unless something listens there), then plays the
// commands read from standard input on the Device until the input ends. Not named *Test, so the
// normal test run leaves it out.
package com.lanvezo.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class, qualifiers = Device.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceSession {

	@Test
	public void session() throws Exception {
		Device.startServer(18080, new File(System.getProperty("device.content", "stubs/server")));
		Device device = new Device(System.out);
		device.run(new BufferedReader(new InputStreamReader(System.in, "UTF-8")));
	}
}
