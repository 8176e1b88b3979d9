package library.bookreader.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Utilities for working with zip files on Android.
 * 
 * 
 */
public class ZipUtils {

	private static final String TAG = ZipUtils.class.getCanonicalName();

	/**
	 * Static helpers only; no instances.
	 */
	private ZipUtils() {
	}

	/**
	 * Unzip the given zip file into the given folder.
	 * 
	 * @param zipFile
	 *            zip to extract
	 * @param outputFolder
	 *            folder in which to extract. Will be created if it does not
	 *            exist already, including any parent folders.
	 * @return false if extraction stopped on an error, leaving part of the files
	 * @throws RuntimeException
	 *             if the zipFile does not exist.
	 */
	public static boolean unzip(String zipFile, String outputFolder) {
		try {
			return unzipStream(new FileInputStream(new File(zipFile)), outputFolder);
		} catch (FileNotFoundException e) {
			// A missing file surfaces as an unchecked exception wrapping FileNotFoundException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unzip the given zip file in the application's assets into the given
	 * folder.
	 * 
	 * @param context
	 *            the context in which to access the assets
	 * @param zipFile
	 *            zip to extract, must be in the app's assets
	 * @param outputFolder
	 *            folder in which to extract. Will be created if it does not
	 *            exist already, including any parent folders.
	 * @return false if extraction stopped on an error, leaving part of the files
	 * @throws RuntimeException
	 *             if the zipFile does not exist.
	 */
	public static boolean unzipFromAssets(Context context, String zipFile, String outputFolder) {
		Log.d(TAG, "extracting asset " + zipFile + " to " + outputFolder);
		try {
			InputStream is = context.getAssets().open(zipFile);
			return unzipStream(is, outputFolder);
		} catch (IOException e) {
			// A missing asset or a failed open is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	private static boolean unzipStream(InputStream is, String outputFolder) {
		File output = new File(outputFolder);
		if (!output.exists()) {
			output.mkdirs();
		}
		ZipInputStream zis = new ZipInputStream(is);
		try {
			byte[] buffer = new byte[1024];
			for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
				Log.d(TAG, "zip entry: " + ze.getName());
				File outputFile = new File(output, ze.getName());
				// skip entries that would end up outside the output folder
				if (!outputFile.getCanonicalPath().startsWith(output.getCanonicalPath() + File.separator)) {
					continue;
				}
				// Directory entries create nothing themselves. Folders appear only as parents of
				// files, so empty directories are not recreated.
				if (!ze.isDirectory()) {
					outputFile.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(outputFile);
					try {
						int read;
						// read() returns -1 at the end of the current entry, not the whole archive.
						while ((read = zis.read(buffer)) != -1) {
							fos.write(buffer, 0, read);
						}
						fos.flush();
					} finally {
						fos.close();
					}
				}
			}
			return true;
		} catch (IOException e) {
			// An I/O error stops extraction partway. Files already written stay, and the caller
			// gets false.
			e.printStackTrace();
			return false;
		} finally {
			IOUtils.closeQuietly(zis);
		}
	}
}
