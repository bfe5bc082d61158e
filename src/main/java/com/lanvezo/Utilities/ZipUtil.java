package com.lanvezo.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive helper.
 */
public class ZipUtil {

	private static final int BUFF_SIZE = 8192;

	/**
	 * Writes src into a new zip archive zipFile. A file becomes one entry under its own name; a
	 * directory is stored with everything below it.
	 */
	public static void zipFiles(File src, File zipFile) throws IOException {
		ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFF_SIZE));
		try {
			zipFile(src, zipout, "");
		} finally {
			zipout.close();
		}
	}

	private static void zipFile(File src, ZipOutputStream zipout, String rootpath) throws IOException {
		String name = rootpath + src.getName();
		if (src.isDirectory()) {
			File[] files = src.listFiles();
			if (files != null) {
				for (File file : files) {
					zipFile(file, zipout, name + "/");
				}
			}
		} else {
			byte[] buffer = new byte[BUFF_SIZE];
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(src), BUFF_SIZE);
			try {
				zipout.putNextEntry(new ZipEntry(name));
				int realLength;
				while ((realLength = in.read(buffer)) != -1) {
					zipout.write(buffer, 0, realLength);
				}
				zipout.closeEntry();
			} finally {
				in.close();
			}
		}
	}
}
