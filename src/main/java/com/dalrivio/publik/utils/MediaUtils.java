/*
 * Opens media named either by a content/file URI or by a plain path. URIs go through the
 * ContentResolver as read-only ParcelFileDescriptors; anything else goes to the platform APIs as a
 * path. createRetriever and decodeBitmap share openParcelFd and closeQuietly, so each closes its
 * descriptor after the platform call returns.
 */
package com.dalrivio.publik.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaUtils {

	// create MediaMetadataRetriever with content path
	public static MediaMetadataRetriever createRetriever(Context context, String aPath) {
		MediaMetadataRetriever retriever = null;
		ParcelFileDescriptor pfd = null;
		try {
			retriever = new MediaMetadataRetriever();
			// A RuntimeException from setDataSource is swallowed, and the retriever comes back
			// without a data source, so callers must expect empty metadata.
			pfd = openParcelFd(context, aPath);
			if (pfd != null) {
				retriever.setDataSource(pfd.getFileDescriptor());
			} else {
				retriever.setDataSource(aPath);
			}
		} catch (RuntimeException e) {
		} finally {
			// Runs on success and on failure; a null descriptor, as for a plain path, is ignored.
			closeQuietly(pfd);
		}
		return retriever;
	}

	public static Bitmap decodeBitmap(Context context, String filePath, BitmapFactory.Options opts) {
		Bitmap bitmap = null;
		ParcelFileDescriptor pfd = openParcelFd(context, filePath);
		if (pfd != null) {
			try {
				bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);
			} finally {
				closeQuietly(pfd);
			}
		} else {
			// A null descriptor means a plain path or a failed open, and both fall back to
			// decoding by path.
			bitmap = BitmapFactory.decodeFile(filePath, opts);
		}
		return bitmap;
	}

	// support content scheme
	public static FileDescriptor openFileDescriptor3(Context context, String path) {
		// Returns null for plain paths and when the resolver cannot open the URI.
		FileDescriptor data = null;
		try {
			if (isContentOrFileUri(path)) {
				Uri uri = Uri.parse(path);
				ContentResolver resolver = context.getContentResolver();
				ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
				data = pfd.getFileDescriptor();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return data;
	}

	private static ParcelFileDescriptor openParcelFd(Context context, String path) {
		try {
			if (isContentOrFileUri(path)) {
				return context.getContentResolver().openFileDescriptor(Uri.parse(path), "r");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void closeQuietly(ParcelFileDescriptor pfd) {
		if (pfd == null) {
			return;
		}
		try {
			pfd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean isContentOrFileUri(String url) {
		return !TextUtils.isEmpty(url) && (url.startsWith("content") || url.startsWith("file"));
	}
}
