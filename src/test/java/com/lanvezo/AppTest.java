package com.lanvezo;

import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.stubs.ContentServer;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run the app's code under Robolectric against the content stand-in
 * (stubs/server), on the port that the manifest names. The app keeps its state in statics, which
 * Robolectric keeps from one test to the next, so each test starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ContentServer server;

	@Before
	public void startApp() throws Exception {
		startServer();
		reset(GlobalVar.class, "g_Context");
		reset(com.lanvezo.Epg.EpgServer.class, "g_epg");
		reset(com.eltelin.server.BctiServer.class, "instance");
		GlobalVar.InitGlobalVar(RuntimeEnvironment.getApplication());
	}

	/** Starts the content stand-in, again after a test stopped it. */
	protected void startServer() throws Exception {
		server = null;
		// Test runs on one machine share the port: wait for it to be free.
		for (int tries = 0; server == null; tries++) {
			try {
				server = ContentServer.start(18080, new File("stubs/server"));
			} catch (java.net.BindException e) {
				if (tries > 600) throw e;
				Thread.sleep(200);
			}
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static void reset(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
}
