package com.obsazo.Utils;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens the game's files from the APK's assets or, once SetAndroidOBB has set isOBB, from the
 * "assets/" folder of the OBB zip at dataPath, whose entries are stored uncompressed.
 */
public class FileUtils {

	public static boolean isOBB = false;
	public static String dataPath = "";

	public static AssetFileDescriptor GetAssetFileDescriptor(Activity activity, String path) throws IOException {
		if (!isOBB) {
			return activity.getAssets().openFd(path);
		}

		File obb = new File(dataPath);
		ZipFile zip = ZipFile.builder().setFile(obb).get();
		try {
			ZipArchiveEntry entry = zip.getEntry("assets/" + path);
			if (entry == null) {
				// A path missing from the OBB fails here rather than handing back a descriptor
				// over the wrong bytes.
				throw new FileNotFoundException("assets/" + path + " is not in " + dataPath);
			}
			// Reading the raw stream makes the zip resolve where the entry's data starts.
			zip.getRawInputStream(entry).close();
			ParcelFileDescriptor fd = ParcelFileDescriptor.open(obb, ParcelFileDescriptor.MODE_READ_ONLY);
			// The descriptor covers the entry's bytes inside the OBB file itself. Using the
			// compressed size as the length is right only because the entries are stored
			// uncompressed. The zip is closed below, but this separately opened descriptor stays
			// open with the returned AssetFileDescriptor.
			return new AssetFileDescriptor(fd, entry.getDataOffset(), entry.getCompressedSize());
		} finally {
			zip.close();
		}
	}
}
