/*
 * Holds an inflated tip layout and shows it in a PopupWindow below the seekbar. The window is
 * created on each show after a dismiss and set back to null on every dismiss, so a non-null
 * `popupWindow` means the tip is showing. The close icon dismisses it and notifies the registered
 * listener.
 */
package com.dalrivio.lite.ui.extrangseekbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dalrivio.lite.R;
import com.dalrivio.publik.ui.extrangseekbar.RangSeekBarBase;

public class PopupDottedTips extends RangSeekBarBase
{

	public int                     tipsWidth;
	public int                     tipsHeight;
	/**
	 * Non-null exactly while shown. The seekbar reads it to refuse touches.
	 */
	public PopupWindow popupWindow;
	private Context    context;
	private View contentView;
	private OnTouchReleaseListener activityListener;

	public PopupDottedTips(Context context,int res,int tipsWidth,int tipsHeight) {
		super(context);
		this.context = context;
		contentView = View.inflate(context, res, null);
		this.tipsWidth = tipsWidth;
		this.tipsHeight = tipsHeight;
	}

	/**
	 * The close icon path. The listener has to be set by then, because it is called unchecked.
	 */
	public void dismissAndNotify()
	{
		if (popupWindow != null)
		{
			popupWindow.dismiss();
			popupWindow = null;
			activityListener.onTouchReleased();
		}
	}

	public void showAtLocation(View parent, int x, int y, int anchor)
	{
		if (popupWindow == null)
		{
			popupWindow = new PopupWindow(contentView, tipsWidth, tipsHeight);
		}
		popupWindow.setOutsideTouchable(false);
		popupWindow.showAtLocation(parent, Gravity.TOP | anchor, x, y);
	}

	/**
	 * The close icon and arrow shift are wired only when a new window is created. Since every
	 * dismiss nulls it, the next show applies a fresh `popupOffsetX`.
	 */
	public void showAsDropDown(View parent, int x, int y, int anchor, int popupOffsetX)
	{
		if (popupWindow == null)
		{
			popupWindow = new PopupWindow(contentView, tipsWidth, tipsHeight);
			ImageView popfork = contentView.findViewById(R.id.popfork);
			popfork.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dismissAndNotify();
				}
			});
			ImageView popdown = contentView.findViewById(R.id.popdown);
			popdown.setTranslationX(popupOffsetX);
		}
		popupWindow.setOutsideTouchable(false);
		popupWindow.showAsDropDown(parent, x, y);
	}

	/**
	 * Closes without calling the listener, so the seekbar's marker stays.
	 */
	public void dismissTips()
	{
		if (popupWindow != null)
		{
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	public void setOnInterceptPopupDottedListener(OnTouchReleaseListener activityListener) {
		this.activityListener = activityListener;
	}

}
