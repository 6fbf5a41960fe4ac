/*
 * Provides the state that the adapters share: the selected position, a reselect flag and a
 * ValueListener. Subclass click handlers read this state and update it. selectedPosition starts at
 * RecyclerView.NO_POSITION, so no row is selected. PositionClickListener is the base for per-row
 * click handlers, which learn their row through setPosition.
 */
package com.dalrivio.publik.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.listener.ValueListener;

public abstract class BaseRVAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
	protected String className = BaseRVAdapter.class.getName();
	protected int selectedPosition = RecyclerView.NO_POSITION;
	protected boolean allowReselect = false;
	protected ValueListener listener;

	/**
	 * 获取子控件
	 * @param <T>
	 * 			子控件类型
	 * @param view
	 * 			父控件
	 * @param id
	 * 			子控件Id
	 * @return
	 * 			返回子控件
	 */
	protected <T extends View> T findView(View view, int id) {
		// The cast is unchecked, so a mismatched view type fails with ClassCastException where the
		// result is assigned.
		return (T) view.findViewById(id);
	}

	/**
	 * 设置回调监听
	 * @param listener
	 * 			VE库功能回调监听
	 */
	public void setListener(ValueListener listener) {
		this.listener = listener;
	}

	/**
	 * 突出显示参数指定的选项，此方法不触发监听事件。
	 * @param position
	 * 			位置
	 */
	public void setSelectedPosition(int position) {
		// Skips a redundant full refresh when nothing changes. The listener is not called on this
		// path.
		if (selectedPosition == position) return;

		selectedPosition = position;

		notifyDataSetChanged();
	}

	/**
	 * 设置重复选择模式
	 */
	public void setAllowReselect(boolean allowReselect) {
		this.allowReselect = allowReselect;
	}

	/**
	 *  获取当前选择的位置
	 * @return
	 */
	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * 清除选择
	 */
	public void clearSelection() {
		// NO_POSITION matches no row index, so every row rebinds as unselected.
		selectedPosition = RecyclerView.NO_POSITION;
		notifyDataSetChanged();
	}


	/**
	 * position defaults to 0 and must be set again on every bind, because recycled views carry the
	 * handler of the row they showed last.
	 */
	public abstract class PositionClickListener implements View.OnClickListener {
		protected int position;

		protected PositionClickListener() {

		}
		public void setPosition(int position) {
			this.position = position;
		}
	}
}
