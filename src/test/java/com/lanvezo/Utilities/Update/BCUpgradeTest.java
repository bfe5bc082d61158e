/*
 * Asks the update server at a local address whether a given installed version is outdated. It then
 * downloads the package through the observer callback and checks the file's MD5 against the
 * server's checksum and against an unrelated value.
 */
package com.lanvezo.Utilities.Update;

import static org.junit.Assert.*;

import com.lanvezo.AppTest;

import java.io.File;

import org.junit.Test;

/**
 * The upgrade rules against the stand-in's update answer: a newer version_code is a new version,
 * and a downloaded package counts only when its MD5 is the checksum.
 */
public class BCUpgradeTest extends AppTest {

	private static final String SERVER = "127.0.0.1:18080";

	@Test
	public void newerVersionIsFoundAndSameVersionIsNot() {
		// An installed version code of 1 is not older than the server's, so no new version is
		// found. Code 0 is older, and the server's code 1 is reported.
		assertFalse(new BCUpgrade(SERVER, BCUpgrade.BCUpgrade_AppID_CTV, 1, "1.0", 4, "no").CheckNewVersion());
		BCUpgrade upgrade = new BCUpgrade(SERVER, BCUpgrade.BCUpgrade_AppID_CTV, 0, "0.0", 4, "no");
		assertTrue(upgrade.CheckNewVersion());
		assertEquals(1, upgrade.GetNewVersion());
	}

	@Test
	public void downloadedPackageMatchesOnlyItsChecksum() {
		final BCUpgrade upgrade = new BCUpgrade(SERVER, BCUpgrade.BCUpgrade_AppID_CTV, 0, "0.0", 4, "no");
		assertTrue(upgrade.CheckNewVersion());
		final String[] result = new String[1];
		// result[0] is read right after this call returns, so DownloadNewVersion must have
		// reported its outcome by then; on success, reason holds the saved file path.
		upgrade.DownloadNewVersion(new BCUpgrade.IBCUpgradeDownloadObserver() {
			public boolean shouldDownloadNewVersion() { return true; }
			public void willDownloadNewVersion() { }
			public void atDownloadNewVersion(int nDownloadedSize, int nTotalBytes) { }
			public void didDownloadNewVersion(boolean didSuccessed, String reason) {
				// Only the first report is kept; a failure stores a string that names no existing
				// file, so the exists check below fails.
				if (result[0] == null) result[0] = didSuccessed ? reason : "failed";
			}
		});
		File apk = new File(result[0]);
		assertTrue(apk.exists());
		assertTrue(upgrade.CheckMD5(apk, upgrade.GetChecksum()));
		// A different 32-digit hex string must not match the file's digest.
		assertFalse(upgrade.CheckMD5(apk, "0123456789abcdef0123456789abcdef"));
	}
}
