/*
 * Creates LoadingPage so it installs the crash handler as the default, then calls that handler
 * directly with an exception and checks three effects. The report file in the log cache must hold
 * the stack trace and end with the end marker. The application must start a mail intent whose text
 * includes the report. The process must be recorded as killed. The previous default handler is
 * captured when the test object is built and restored afterwards, along with the killed-process
 * record.
 */
package com.lanvezo.Utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.lanvezo.AppTest;
import com.lanvezo.IPTVClient.UI.Content.LoadingPage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * The crash report: LoadingPage installs AppCrashHandler, which writes an uncaught exception to the
 * log file and offers it by mail to the bug_report_email meta-data.
 */
public class AppCrashHandlerTest extends AppTest {
	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(before);
		ShadowProcess.clearKilledProcesses();
	}

	@Test
	public void loadingPageInstallsItAndACrashIsWrittenAndMailed() throws Exception {
		File report = new File(GlobalVar.GetLogCacheDir(), "bestv_log.txt");
		// Deleting first ensures the text read below comes from this crash alone.
		report.delete();

		Robolectric.buildActivity(LoadingPage.class).create();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertSame(AppCrashHandler.getInstance(), handler);

		// The handler is called directly on the test thread, not reached by throwing, so its
		// effects are in place by the next line.
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash-marker-42"));

		String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("java.lang.IllegalStateException: crash-marker-42"));
		assertTrue(text.endsWith("===End==="));
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:bugreport@localhost", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(text));
		// ShadowProcess only records the kill, so the JVM goes on running the test.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
