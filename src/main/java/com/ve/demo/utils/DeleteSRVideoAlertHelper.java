/*
 * Shows a small centered system overlay that asks whether to delete a list of recorded files. On
 * confirmation it deletes them, and either way it reports the choice through a one-shot CallBack.
 * showFloatingWindow calls init to fetch the WindowManager and size the overlay, then keeps the
 * list and callback. It wires both buttons to one listener, which removes the overlay before
 * acting.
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
import android.widget.TextView;

import com.sr.uisdk.api.LocaleHelper;
import com.sr.uisdk.utils.OverlayParams;
import com.ve.demo.R;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.FileUtils;

import java.util.List;

public class DeleteSRVideoAlertHelper {

	private static final String TAG = "FloatSRVideoHelper";

	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private View displayView;

	private CallBack mCallBack;
	private List<String> mSplitList;

	private void dismiss() {
		if (windowManager != null && displayView != null) {
			windowManager.removeViewImmediate(displayView);
		}
		displayView = null;
		windowManager = null;
	}

	private Context init(Context context) {
		context = context.getApplicationContext();
		context = LocaleHelper.wrapContext(context,
				LocaleHelper.getLanguage(context));

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		layoutParams = OverlayParams.createOverlayParams();
		layoutParams.gravity = Gravity.CENTER;
		DisplayMetrics metrics = CoreUtils.getMetrics();
		// Width is 65% of the screen width, capped at 250dp, and height is 65% of that width. For
		// example, a width of 650 pixels gives a height of 422 after truncation.
		layoutParams.width = Math.min( (int) (metrics.widthPixels * 0.65f), CoreUtils.dpToPixel(250) );
		layoutParams.height = (int) (layoutParams.width * 0.65f);
		return context;
	}

	public void showFloatingWindow(final Context context, final List<String> splitList, final CallBack callBack) {
		final Context cx = init(context);
		this.mSplitList = splitList;
		this.mCallBack = callBack;
		// An empty list, or a missing overlay permission on API 23 and later, returns without
		// adding a view and without calling the callback.
		if (splitList.size() <= 0 || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(cx))
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)){
			return;
		}

		displayView = LayoutInflater.from(cx).inflate(R.layout.float_sr_delete_alert_layout, null);
		// The title text depends only on the first path, lowercased. A path ending in mp4 gets the
		// video wording and anything else gets the screenshot wording.
		windowManager.addView(displayView, layoutParams);

		((TextView) displayView.findViewById(R.id.sr_delete_title)).setText(
				cx.getString(splitList.get(0).toLowerCase().endsWith("mp4") ? R.string.sr_delete_alert_video : R.string.sr_delete_alert_shot));

		displayView.findViewById(R.id.sr_alert_delete_yes).setOnClickListener(mOnClickListener);
		displayView.findViewById(R.id.sr_alert_delete_no).setOnClickListener(mOnClickListener);


	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			// Dismissing first also nulls windowManager and displayView, so a second tap has
			// nothing left to remove.
			dismiss();
			if (id == R.id.sr_alert_delete_yes) {
				for (int i = 0; i < mSplitList.size(); i++) {
					FileUtils.deleteAll(mSplitList.get(i));
				}
				if (mCallBack != null){
					mCallBack.deleted(true);
				}
			}else {
				if (mCallBack != null) {
					mCallBack.deleted(false);
				}
			}
			// Clearing the callback makes each shown dialog report at most once.
			mCallBack = null;
		}
	};

	public interface CallBack{
		void deleted(boolean delete);
	}

}
