/*
 * Static helpers for file checks, asset copying, date formatting, package lookup, opening the
 * store page and recording screen videos in the local database. Each method stands alone; the
 * overlay helper calls insertScreenVideo for each kept recording.
 */
package com.ve.demo.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.ve.demo.R;
import com.ve.demo.dbhelper.DbHelper;
import com.ve.demo.model.VideoInfo;
import com.alvaza.VirtualVideo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SDKUtils {

	private static final String TAG = "SDKUtils";

	/**
	 * 确定file是存在且文件大小不为0
	 */
	public static boolean isValidFile(String file) {
		if (!TextUtils.isEmpty(file)){
			File f = new File(file);
			return f.exists() && f.length() > 0;
		}
		return false;
	}

	/**
	 * 解析assets文件并复制到指定子路径
	 *
	 * @param assetsLrcPath asset目录文件路径
	 * @param cachePath     存储(缓存)硬盘路径
	 */
	public static boolean assetRes2File(AssetManager am, String assetsLrcPath,
                                        String cachePath) {
		// 判断缓存lrc存在
		if (isValidFile(cachePath))
			return false;

		// Together with the check above, copying happens only when the target path is non-empty
		// and no non-empty file exists there yet. An existing valid file returns false, not true.
		if (TextUtils.isEmpty(cachePath))
			return false;

		OutputStream ops = null;
		InputStream is = null;
		try {
			ops = new FileOutputStream(cachePath);
			// Copies in 1 KB chunks, so a 2500-byte asset takes writes of 1024, 1024 and 452
			// bytes.
			final byte[] buff = new byte[1024];
			// With a null AssetManager nothing is copied, and the method falls through to return
			// false.
			if (null != am) {
				is = am.open(assetsLrcPath);

				int n;
				while ((n = is.read(buff)) != -1) {
					ops.write(buff, 0, n);
				}

				ops.flush();
				ops.close();
				is.close();

				return true;
			}

		} catch (FileNotFoundException e) {
			// A failed open or copy deletes the partly written target, so a later call does not
			// treat it as valid.
			e.printStackTrace();
			// 删除无效文件
			new File(cachePath).delete();
		} catch (IOException e) {
			e.printStackTrace();
			// 删除无效文件
			new File(cachePath).delete();
		} finally {
			if (ops != null){
				try {
					ops.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public static String getDate(long timeStamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Times are always rendered at a fixed +08:00 offset, whatever the device zone. If
		// formatting throws, the current time is formatted instead.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00")); // 使用GMT+08:00时区
		String time = null;
		try {
			time = sdf.format(timeStamp);
		} catch (Exception e) {
			time = sdf.format(System.currentTimeMillis());
		}

		return time;
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();
		// Collects the names of all packages the PackageManager returns and checks whether the
		// given one is among them.
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		List<String> pName = new ArrayList<>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				pName.add(pinfo.get(i).packageName);
			}
		}
		return pName.contains(packageName);
	}

	public static boolean gotoMarket(Context context) {
		String appPackageName = context.getPackageName();
		final Uri mUri = Uri.parse("market://details?id=" + appPackageName);
		// Targets the store details page for this app's own package. If no activity handles it, a
		// toast is shown and false is returned.
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, mUri);
		try {
			context.startActivity(marketIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.no_app_store), Toast.LENGTH_SHORT).show();
			return false;
		}
	}


	public static String onVideoExport(Context context, String videopath) {
		// Returns the given path unchanged.
		return videopath;
	}

	public static void insertScreenVideo(Context context, String videopath) {
		// Stores the path, the current time as its timestamp, the getMediaInfo value times 1000
		// truncated to int (12.5 becomes 12500) and the _sr tag.
		VideoInfo videoInfo = new VideoInfo(videopath, System.currentTimeMillis(), (int) (VirtualVideo.getMediaInfo(videopath, null) * 1000), "_sr");
		DbHelper.getInstance(context).insert(videoInfo);
	}



}
