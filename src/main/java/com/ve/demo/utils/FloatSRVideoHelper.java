/*
 * Shows a centered system overlay after a screen recording or screenshot, with a thumbnail of the
 * first file and buttons to close, play, share, delete or edit. init must run first, since it sets
 * the localized context, WindowManager and overlay size that showFloatingWindow uses. The click
 * listener then acts on the stored list. Each button except delete first records every file in the
 * database when the list is a video, then removes the overlay. Delete hides the overlay and hands
 * the list to DeleteSRVideoAlertHelper, whose answer either drops the hidden view or puts it back.
 */
package com.ve.demo.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sr.uisdk.api.LocaleHelper;
import com.sr.uisdk.utils.OverlayParams;
import com.ve.demo.MainActivity;
import com.ve.demo.R;
import com.ve.demo.share.FileUtil;
import com.ve.demo.share.Share2;
import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.publik.utils.UriUtils2;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class FloatSRVideoHelper {

	private static final String TAG = "FloatSRVideoHelper";

	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private View displayView;

	private Context mContext;
	private ArrayList<String> mSplitList;
	private ImageView mImageView;
	private boolean isVideo;

	/**
	 * Set to true by init; nothing in this class sets it back to false.
	 */
	public static boolean isStarted = false;

	/**
	 * With clearView false the removed view is kept, so restore can add it again with the same
	 * layout parameters.
	 */
	private void dismiss(boolean clearView) {
		if (windowManager != null && displayView != null) {
			windowManager.removeViewImmediate(displayView);
			if (clearView) {
				displayView = null;
			}
		}
	}

	private void recycle() {
		displayView = null;
	}

	private void restore() {
		if (displayView != null && windowManager != null) {
			windowManager.addView(displayView, layoutParams);
		}
	}

	public void init(Context context) {
		isStarted = true;

		context = context.getApplicationContext();
		mContext = LocaleHelper.wrapContext(context,
				LocaleHelper.getLanguage(context));

		windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

		layoutParams = OverlayParams.createOverlayParams();
		layoutParams.gravity = Gravity.CENTER;
		DisplayMetrics metrics = CoreUtils.getMetrics();
		// Width is 75% of the screen width, capped at 280dp, and height is 80% of that width. A
		// 700-pixel width gives a 560-pixel height.
		layoutParams.width = Math.min( (int) (metrics.widthPixels * 0.75f), CoreUtils.dpToPixel(280) );
		layoutParams.height = (int) (layoutParams.width * 0.8f);


	}

	public void showFloatingWindow(ArrayList<String> splitList) {

		this.mSplitList = splitList;

		// Only the first entry decides the mode: its resolved path must end in lowercase mp4 to
		// count as a video, and that flag then applies to every file in the list.
		isVideo = UriUtils2.getPath(mContext, mSplitList.get(0)).endsWith("mp4");

		// Without overlay permission on API 23 and later, nothing is shown, although mSplitList
		// and isVideo are already set.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mContext))
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			return;
		}


		displayView = LayoutInflater.from(mContext).inflate(R.layout.float_sr_video_layout, null);
		((TextView)displayView.findViewById(R.id.tvSrInfo)).setText(
				isVideo ? R.string.sr_record_success : R.string.sr_shot_success);
		mImageView = displayView.findViewById(R.id.ivVideo);
		ImageLoader.loadImage(mImageView, mSplitList.get(0), true, 400, 300, 1);

		windowManager.addView(displayView, layoutParams);

		displayView.findViewById(R.id.ivClose).setOnClickListener(mOnClickListener);
		displayView.findViewById(R.id.ivPlayerState).setOnClickListener(mOnClickListener);
		displayView.findViewById(R.id.ivShare).setOnClickListener(mOnClickListener);
		displayView.findViewById(R.id.ivDelete).setOnClickListener(mOnClickListener);
		displayView.findViewById(R.id.ivEdit).setOnClickListener(mOnClickListener);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();

			if (id == R.id.ivClose) {

				for (int i = 0; i < mSplitList.size(); i++) {
					if (isVideo) {
						SDKUtils.insertScreenVideo(mContext, mSplitList.get(i));
					}
				}

				dismiss(true);
			} else if (id == R.id.ivPlayerState) {

				for (int i = 0; i < mSplitList.size(); i++) {
					if (isVideo) {
						SDKUtils.insertScreenVideo(mContext, mSplitList.get(i));
					}
				}

				MainActivity.onSRPlay(mContext, mSplitList);
				dismiss(true);
			} else if (id == R.id.ivShare) {

				// Only the first file is shared. Exceptions from building or starting the share
				// are printed, and the overlay is still dismissed.
				final String type = isVideo ? "video/*" : "image/*";

				for (int i = 0; i < mSplitList.size(); i++) {
					if (isVideo) {
						SDKUtils.insertScreenVideo(mContext, mSplitList.get(i));
					}
				}
				try {
					new Share2.Builder(mContext)
							.setContentType(type)
							.setShareFileUri( FileUtil.getFileUri(mContext, type, new File(mSplitList.get(0))) )
							.setTitle( mContext.getString(R.string.app_name) )
							.build()
							.shareBySystem();
				} catch (Exception e) {
					e.printStackTrace();
				}
				dismiss(true);
			} else if (id == R.id.ivDelete) {
				// No database insert happens on this path. The delete alert receives the same
				// list, and its answer decides whether the kept view is dropped or shown again.
				dismiss(false);

				new DeleteSRVideoAlertHelper().showFloatingWindow(mContext, mSplitList, new DeleteSRVideoAlertHelper.CallBack() {
					@Override
					public void deleted(boolean delete) {
						if (delete) {
							recycle();
						}else {
							restore();
						}
					}
				});

			} else if (id == R.id.ivEdit) {
				for (int i = 0; i < mSplitList.size(); i++) {
					if (isVideo) {
						SDKUtils.insertScreenVideo(mContext, mSplitList.get(i));
					}
				}
				MainActivity.onSREdit(mContext, mSplitList);
				dismiss(true);
			}
		}
	};

}
