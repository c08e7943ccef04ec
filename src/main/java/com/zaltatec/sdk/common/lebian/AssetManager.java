/*
 * Serves asset files by looking up "assets/<name>" entries inside a set of zip archives whose
 * paths come from onGetAssetSplitPath(). The archives are opened together on the first open() call
 * and kept in a shared map that every later lookup reuses. The first archive in the map's
 * iteration order that holds the entry supplies the stream.
 */
package com.zaltatec.sdk.common.lebian;

import com.zaltatec.sdk.common.app.ServiceModule;
import com.zaltatec.sdk.common.log.Xlog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AssetManager extends ServiceModule {
	
	public static final String SERVICE_NAME = "AssetManager";
	protected static final String TAG = SERVICE_NAME;
	
	/**
	 * Stays null until every archive has opened. An empty map means there was nothing to open, so
	 * later lookups fail at once without trying again.
	 */
	private volatile Map<String, ZipFile> mOpenZipFile;

	/**
	 * Open the file which saved in assets.
	 * */
	public InputStream open(String filename) throws IOException {
		String target = "assets/" + filename;
		InputStream inputStream = openAsset(target);
		if (inputStream == null) {
			throw new FileNotFoundException("Asset file: " + filename);
		}
		return inputStream;
	}

	private InputStream openAsset(String path) throws IOException {
		if (mOpenZipFile != null) {
			if (mOpenZipFile.isEmpty()) {
				return null;
			}
			return tryOpenAssetOnOpenedZip(mOpenZipFile, path);
		}
		// Double-checked so only one thread builds the map; the volatile field lets the
		// unsynchronized fast path above see the finished map.
		synchronized (this) {
			if (mOpenZipFile == null) {
				mOpenZipFile = tryOpenAllZips(onGetAssetSplitPath());
			}
		}
		return tryOpenAssetOnOpenedZip(mOpenZipFile, path);
	}

	/**
	 * 从已打开的zip文件尝试打开asset
	 * */
	private InputStream tryOpenAssetOnOpenedZip(
			Map<String, ZipFile> openedZipFile, String path) throws IOException {
		for (ZipFile zipFile : openedZipFile.values()) {
			ZipEntry zipEntry = zipFile.getEntry(path);
			if (zipEntry != null) {
				return zipFile.getInputStream(zipEntry);
			}
		}
		return null;
	}

	/**
	 * 尝试打开所有zip文件
	 * */
	private Map<String, ZipFile> tryOpenAllZips(String[] zipFilePathArray)
			throws IOException {
		Map<String, ZipFile> tempOpenZips = new HashMap<String, ZipFile>();
		int zipFilePathArraySize = zipFilePathArray != null ? zipFilePathArray.length
				: 0;
		IOException currentIOException = null;
		for (int i = 0; i < zipFilePathArraySize; i++) {
			String path = zipFilePathArray[i];
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(path);
			} catch (IOException e) {
				currentIOException = e;
				Xlog.e(TAG, currentIOException);
				break;
			}
			if (zipFile == null) {
				break;
			}
			tempOpenZips.put(path, zipFile);
		}
		// Fewer entries than paths means a ZipFile constructor threw. The archives already opened
		// are closed and the exception is rethrown, which leaves mOpenZipFile null so the next
		// open() tries again.
		if (tempOpenZips.size() < zipFilePathArraySize) {
			// close all opened zip file
			try {
				for (String key : tempOpenZips.keySet()) {
					tempOpenZips.get(key).close();
				}
			} catch (IOException e) {
				// discard
			}
			throw currentIOException;
		}
		return tempOpenZips;
	}

	/**
	 * Returning null here yields an empty map, so every open() throws FileNotFoundException.
	 */
	protected String[] onGetAssetSplitPath() {
		return null;
	}

}
