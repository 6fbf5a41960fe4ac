/*
 * Drives a collage editing screen in which picture-in-picture items sit on a video timeline, and
 * leaves adding, selecting, deleting and playback to subclasses through abstract methods. Player
 * progress, timeline scrolling, thumb-strip drags and list scrolling all end in seekToPosition,
 * updateProgressUI and seekTo2. These move the cursor, refresh the labels and the list, and pick
 * the collage under the cursor. For the picked collage a DragMediaView overlay is built, and it
 * writes crop, angle and flip back into the media. The callbacks share currentCollage,
 * mediaObject, selectedIndex and dragMediaView, and the flags thumbDragging, fastMoving,
 * addingMode and scrolling pause that automatic selection. The player must be attached in onAttach
 * before onCreateView and onViewCreated, and onDestroyView undoes their registrations.
 */
package com.dalrivio.publik.fragment;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.utils.Log;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.R;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.adapter.CollageAdapter;
import com.dalrivio.publik.filtersort.CollageManager;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.GalleryItem;
import com.dalrivio.publik.ui.DragBorderLineView;
import com.dalrivio.publik.ui.DragMediaView;
import com.dalrivio.publik.ui.ScrollLayout;
import com.dalrivio.publik.ui.SubInfo;
import com.dalrivio.publik.ui.SubtitleThumbNailListener;
import com.dalrivio.publik.ui.edit.ThumbNailLines;
import com.dalrivio.publik.utils.CollageUtils;
import com.dalrivio.publik.utils.ScrollSyncHandler;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.widgets.TimelineHorizontalScrollView;
import com.dalrivio.publik.widgets.TimelineScrollListener;
import com.dalrivio.publik.widgets.TimelineTouchListener;

import java.util.ArrayList;
import java.util.List;

public abstract class CollageBaseFragment extends RBaseFragment {
	protected RelativeLayout tmpBar;
	protected ViewGroup addLayout, fragmentParents;
	protected TextView addedText;
	private TextView addProgressText;
	private TextView titleText;
	protected FrameLayout mediaContainer;
	protected DragMediaView dragMediaView;
	protected DragBorderLineView dragBorderLineView;
	protected MediaObject mediaObject;
	/**
	 * Last crop rectangle reported by the overlay; it is written into the media together with
	 * showAngle on each transform.
	 */
	protected RectF showRectF;
	/**
	 * Stored with the opposite sign of the overlay's rotation angle, matching the negated angle
	 * the overlay is built with.
	 */
	protected int showAngle;

	protected ScrollLayout collageScrollLayout;

	protected boolean locked = false;
	/**
	 * Collage whose media the overlay edits; set by updateCurrentCollage and by a thumb drag end,
	 * cleared when adding starts or editing finishes.
	 */
	protected CollageInfo currentCollage;
	/**
	 * Timeline length in milliseconds, replaced by the player's duration in onViewCreated and
	 * onPrepared; it is the divisor when times are turned into pixel offsets.
	 */
	protected int timelineDuration = 1 * 1000;
	/**
	 * False until the first onPrepared after view creation; only later prepares seek back to a
	 * collage or the saved progress.
	 */
	private boolean initialized = false;
	protected boolean refreshPending = false;

	protected CollageFragment.EditCallback editModeListener;
	protected boolean editMode = false;
	/**
	 * Pixel height, read only in onCreateView, so setDefaultHeight must be called before the view
	 * is created to have an effect.
	 */
	private int defaultHeight = 500;

	private ScrollSyncHandler scrollHelper;

	/**
	 * Position used on re-prepare when no collage is current; finishEditing resets it to 0.
	 */
	protected int savedProgress = 0;
	private LinearLayout timeLayout;
	protected boolean playbackPending = false;
	protected boolean playOnComplete = false;
	/**
	 * This and the flags that follow are checked by updateCurrentCollage, which does nothing while
	 * any of them is true.
	 */
	protected boolean fastMoving = false;
	private ImageView fastStartButton, fastEndButton;
	protected boolean addingMode = false;
	private ImageView playerStateButton;

	private TextView totalDurationText;
	protected boolean scrolling = false;

	/**
	 * Last list index scrolled to; the list is scrolled only when the index for the cursor time
	 * differs from this.
	 */
	private int lastListPosition = 0;
	/**
	 * Recomputed on every progress update in edit mode; true when the cursor lies strictly inside
	 * some collage.
	 */
	private boolean inCollageRange = false;

	abstract void onCollageChanged();

	/**
	 * Converts a time in milliseconds to a horizontal offset on the timeline by scaling with the
	 * thumb width over timelineDuration. Before the thumb strip exists it returns 0.
	 */
	protected int timeToPosition(long time) {
		if (thumbNailLines == null) {
			return 0;
		}
		return (int) (time * (thumbNailLines.getThumbWidth() / timelineDuration));
	}

	/**
	 * While enableScrollListener is false (onCreateView sets it so), progress is read from the
	 * player rather than the scroll view; onScrollEnd switches it on, so the first scroll follows
	 * the player.
	 */
	private TimelineScrollListener timelineScrollListener = new TimelineScrollListener() {
		private int currentProgress() {
			return enableScrollListener ? timelineScrollView.getProgress() : player.getCurrentPosition();
		}

		@Override
		public void onScrollBegin(View view, int dx, int dy, boolean bRealTouch) {
			int progress = currentProgress();
			// A real drag with a thumb handle pressed, or while playing, leaves the player alone
			// and only updates the labels; any other scroll seeks, reselects and pauses.
			if (bRealTouch && (thumbNailLines.getPressedThumb() != 0 || player.isPlaying())) {
			} else {
				player.seekTo(progress);
				seekTo2(progress);
				pauseVideo();
			}
			updateProgress(progress);
		}

		@Override
		public void onScrollProgress(View view, int dx, int dy, boolean bRealTouch) {
			// Clamps progress into 0 to the player's duration before seeking.
			int progress = Math.min(player.getDuration(), currentProgress());
			progress = Math.max(0, progress);
			if (bRealTouch && (!thumbNailLines.isDraggable() || player.isPlaying())) {
			} else {
				player.seekTo(progress);
				seekTo2(progress);
			}
			updateProgress(progress);
			// Hides the overlay when the cursor is outside the media's timeline range, compared in
			// seconds with both ends inclusive. With a range of 2.0 to 5.0, progress 5500 gives
			// 5.5, so the overlay is hidden.
			if (mediaObject != null && dragMediaView != null) {
				float currentTime = TimeUtils.toSeconds(progress);
				float from = mediaObject.getTimelineFrom();
				float duration = mediaObject.getTimelineTo();
				if (currentTime < from || currentTime > duration) {
					dragMediaView.setVisibility(View.GONE);
				} else {
					dragMediaView.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onScrollEnd(View view, int dx, int dy, boolean bRealTouch) {
			int progress = Math.min(player.getDuration(), currentProgress());
			progress = Math.max(0, progress);
			if (bRealTouch && (thumbNailLines.getPressedThumb() != 0 || player.isPlaying())) {
			} else {
				player.seekTo(progress);
				seekTo2(progress);
			}
			updateProgress(progress);
			if (mediaObject != null && dragMediaView != null) {
				float currentTime = TimeUtils.toSeconds(progress);
				float from = mediaObject.getTimelineFrom();
				float duration = mediaObject.getTimelineTo();
				if (currentTime < from || currentTime > duration) {
					dragMediaView.setVisibility(View.GONE);
				} else {
					dragMediaView.setVisibility(View.VISIBLE);
				}
			}
			// From here on, scroll progress comes from the scroll view, and scrolling is cleared
			// so that selection can resume.
			if (!enableScrollListener) {
				enableScrollListener = true;
			}
			scrolling = false;
		}
	};

	protected List<CollageInfo> originalCollages = new ArrayList<>();
	private int galleryTab = 0;
	private GalleryFragment galleryFragment;
	private RadioGroup formatGroup;
	private RadioButton videoRadio, photoRadio;

	abstract void togglePlayState();

	/**
	 * Posted from onViewCreated, so it runs after layout. It rebuilds the strip and list from the
	 * manager and clears selectedIndex, so the next seekTo2 treats the collage under the cursor as
	 * newly chosen.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshCollages();
			refreshPending = false;
			selectedIndex = -1;
		}
	};

	/**
	 * Moves the timeline and list to the progress, then picks the collage under it.
	 */
	void onPlayProgressChanged(int progress) {
		seekToPosition(progress, false);
		seekTo2(progress);
	}

	abstract void onCollageSelected(int id);

	abstract void setPlayback(boolean playbackPending, int playTime);

	private EditorHost.PlayerListener playerListener = new EditorHost.PlayerListener() {
		@Override
		public void onPrepared() {
			// The duration is refreshed on every prepare. The first prepare after view creation
			// only sets the flag; later ones move back to the current collage's start, or to
			// savedProgress.
			timelineDuration = player.getDuration();
			if (!initialized) {
				initialized = true;
			} else {
				CollageInfo collage = currentCollage;
				if (collage != null) {
					onPlayProgressChanged(collage.getSubInfo().getTimelinefrom());
				} else {
					onPlayProgressChanged(savedProgress);
				}
			}
		}

		@Override
		public void onProgress(int progress, int duration) {
			onPlayProgressChanged(progress);
			// Only outside edit mode with a collage current: once pending playback is actually
			// playing, the list is shown, the subclass gets the position and the button shows
			// pause.
			if (!editMode && currentCollage != null) {
				if (playbackPending && player.isPlaying()) {
					updateListVisibility();
					setPlayback(true, player.getCurrentPosition());
					playerStateButton.setImageResource(R.drawable.vepub_edit_music_pause);
				}
			}
		}

		@Override
		public void onCompletion() {
			// Before the UI is rewound to 0, a pending play-through is reported to the subclass
			// with the full duration.
			if (playOnComplete) {
				playbackPending = true;
				setPlayback(true, timelineDuration);
			}

			resetToStart();
		}
	};

	/**
	 * Passes the manager's list and a collage id to TimeUtils.findIndexAt; seekTo2 hands the
	 * result to findCollageAt as its match hint.
	 */
	private int findCollageIndex(int id) {
		return TimeUtils.findIndexAt(collageManager.getAll(), id);
	}

	/**
	 * Only the timeline, label and play icon are reset; the player is not sought here.
	 */
	private void resetToStart() {
		scrollTimelineTo(0);
		updateProgress(0);
		playerStateButton.setImageResource(R.drawable.vepub_edit_music_play);
	}

	abstract boolean onDragViewDelete(DragMediaView dragMediaView);

	/**
	 * Whether the media is turned by about 90 or 270 degrees.
	 */
	private boolean isSideways() {
		// An angle within 45 degrees of 90 or of 270 counts as sideways. For example, 100 gives
		// |100-90| = 10, which is true; 250 fails the first test (160), then 250-270 = -20, which
		// is true; 180 fails both (90 and -90).
		int angle = mediaObject.getShowAngle() % 360;
		if (Math.abs(angle - 90) > 45) {
			angle = angle - 270;
			if (Math.abs(angle) > 45) {
				return false;
			}
		}
		return true;
	}

	private boolean isAddDisabled(int time) {
		// Only while the add button carries the add label, compared after trimming; with any other
		// label the button is never disabled by this check.
		boolean containsIndex = getString(R.string.add_collage).equals(addItemButton.getText().toString().trim());
		return containsIndex && !canAddAt(time, false);
	}

	protected int selectedIndex = -1;
	protected CollageInfo selectedCollage = null;
	private boolean thumbDragging = false;

	/**
	 * The selected collage's id is turned into a list index that guides the lookup when several
	 * collages cover the time.
	 */
	protected void seekTo2(int start) {
		updateCurrentCollage(start, findCollageIndex(selectedIndex));
	}

	protected void updateCurrentCollage(int start, int matchIndex) {
		// Any drag, fast move, add or scroll in progress freezes selection so it does not jump in
		// the middle of a gesture.
		if (thumbDragging || fastMoving || addingMode || scrolling) {
			return;
		}

		addItemButton.setEnabled(!isAddDisabled(start));
		CollageInfo collage = TimeUtils.findCollageAt(collageManager.getAll(), start, matchIndex);
		if (collage != null) {
			// A different collage is selected in the list, highlighted in the strip and gets a
			// fresh overlay; for the same collage only the overlay's visibility is toggled.
			if (collage.getId() != selectedIndex) {
				collageAdapter.selectById(collage);
				thumbNailLines.editSub(collage.getId());
				selectedIndex = collage.getId();
				currentCollage = collage;
				mediaObject = currentCollage.getMediaObject();
				attachDragMediaView(collage);
			} else if (dragMediaView != null) {
				int visibility = dragMediaView.getVisibility();
				long time = start;
				// Start and end are inclusive: the overlay is shown for start <= time <= end.
				if (time < collage.getStart() || time > collage.getEnd()) {
					if (visibility == View.VISIBLE) {
						dragMediaView.setVisibility(View.GONE);
					}
				} else {
					if (visibility != View.VISIBLE) {
						dragMediaView.setVisibility(View.VISIBLE);
					}
				}
			}

			// Any collage found restores the edit label (it may read cancel) and enables edit and
			// delete.
			editItemButton.setText(R.string.edit);
			editItemButton.setEnabled(true);
			deleteItemButton.setEnabled(true);
		} else {
			// With no collage at the cursor, the selection is cleared and the overlay removed.
			selectedIndex = -1;
			resetSelection();
		}
	}

	private void resetSelection() {
		selectedCollage = null;
		selectedIndex = -1;
		thumbNailLines.setShowCurrentFalse();
		collageAdapter.setSelectedPosition(-1);
		deleteItemButton.setEnabled(false);
		editItemButton.setEnabled(false);
		onExitMixItemEditMode();
	}

	private void scrollTimelineTo(int timeToPosition) {
		timelineScrollView.appScrollTo(timeToPosition, true);
	}

	private void updateProgress(int time) {
		updateProgressUI(time, false);
	}

	/**
	 * In edit mode the raw time is first checked against every collage with strict bounds, so a
	 * collage of 1000 to 3000 does not contain time 3000; if no collage contains it, the
	 * listener's onLeaveCollage is called.
	 */
	private void updateProgressUI(int time, boolean fromList) {
		if (editMode) {
			inCollageRange = false;
			for (int i = 0; i < collageManager.getAll().size(); i++) {
				long current = time;
				if (current < collageManager.getAll().get(i).getEnd() && current > collageManager.getAll().get(i).getStart()) {
					inCollageRange = true;
					Log.e(TAG, "<><><><><><>");
				}
			}
			// the cursor left every collage while editing
			if (!inCollageRange && editModeListener != null) {
				editModeListener.onLeaveCollage();
			}
		}
		// Clamping happens after the edit-mode check, so that check sees the unclamped time.
		if (time < 0) {
			time = 0;
		}
		addProgressText.setText(TimeFormatter.format(time, true, true));
		thumbNailLines.setDuration(time);
		int position = collageAdapter.locateIndex(time);
		if (position != lastListPosition) {
			// fromList is true when the list itself drove the change through ScrollSyncHandler, so
			// the list is not scrolled back while the user scrolls it.
			if (!fromList) {
				scrollToPosition(position, collageRecyclerView);
			}
			lastListPosition = position;
		}
		// The list is visible only when more than one collage matches the time.
		if (collageAdapter.countMatches(time) > 1) {
			collageRecyclerView.setVisibility(View.VISIBLE);
		} else {
			collageRecyclerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the current collage from the manager and the strip in both cases; with trash it is
	 * also removed through CollageUtils and the editor is refreshed. The UI then returns to the
	 * add state and the gallery closes.
	 */
	void finishEditing(boolean trash) {
		onExitMixItemEditMode();
		if (currentCollage != null) {
			collageManager.removeCollage(currentCollage);
			thumbNailLines.removeSub(currentCollage.getSubInfo().getId());

			if (trash) {
				CollageUtils.removeCollage(currentCollage);
				player.getEditor().refresh();
			}

			currentCollage = null;
		}

		thumbNailLines.setShowCurrentFalse();
		savedProgress = 0;
		setLocked(false);

		resetToAddState();
		hideGallery();

		locked = false;
		// Posted so that the scroll runs after the visibility changes above have been laid out.
		timelineScrollView.post(new Runnable() {
			@Override
			public void run() {
				timelineScrollView.appScrollTo(timeToPosition(player.getCurrentPosition()), false);
			}
		});
	}

	private boolean canAddAt(int time, boolean showToast) {
		// A negative time is treated as 0; below the timeline start is refused with the head
		// message.
		time = Math.max(time, 0);
		int min = Timeline.getInstance().getTimelineStart();

		if (time < min) {
			if (showToast) {
				onToast(R.string.addecollage_video_head_failed);
			}
			return false;
		}

		int tailDuration = Timeline.getInstance().getTimelineEnd();
		// The latest start is the duration minus 10 ms, the tail length and the head length.
		int max = player.getDuration() - 10 - tailDuration - min;

		if (time > max) {
			if (showToast) {
				onToast(R.string.addcollage_video_end_failed);
			}
			return false;
		}

		// The last step keeps a buffer before max of max/20, capped at 500 ms. For example, with
		// duration 60000, head 0 and tail 3000, max is 56990 and bufferedMax is 56490, so any time
		// above 56490 is refused.
		int bufferedMax = max - Math.min(max / 20, 500);
		if (time > min + bufferedMax) {
			if (showToast) {
				onToast(R.string.addcollage_video_between_failed);
			}
			return false;
		}

		return true;
	}

	/**
	 * With playback pending, the complete button reports the current position to the subclass
	 * instead of finishing the add.
	 */
	private void onCompleteClick() {
		if (playbackPending) {
			updateListVisibility();
			setPlayback(true, player.getCurrentPosition());
		} else {
			onAddComplete();
		}
	}

	abstract void onAddComplete();

	/**
	 * Uses views found in onCreateView, and is called from onViewCreated after they exist.
	 */
	private void initListeners() {
		if (editItemButton != null) {
			editItemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					playOnComplete = false;

					pauseVideo();
					String textStr = editItemButton.getText().toString();
					// The button's label picks the action: edit enters edit mode, while cancel
					// (set by showCompleteState) deletes through onDragViewDelete.
					if (getString(R.string.edit).equals(textStr)) {
						if (mediaObject != null) {
							editMode = true;
							// If the overlay is hidden because the cursor is outside the media's
							// range, the player moves 10 ms past the range start so the media is
							// on screen while editing.
							if (dragMediaView != null && dragMediaView.getVisibility() == View.GONE) {
								int progress = player.getCurrentPosition();
								if (progress < TimeUtils.toMilliseconds(mediaObject.getTimelineFrom())
										|| progress > TimeUtils.toMilliseconds(mediaObject.getTimelineTo())) {
									int start = TimeUtils.toMilliseconds(mediaObject.getTimelineFrom()) + 10;
									player.seekTo(start);
									seekToPosition(start, false);
								}
							}
							// The list and bar are hidden and the menu disabled until exitEditMode
							// restores them.
							collageRecyclerView.setVisibility(View.INVISIBLE);
							tmpBar.setVisibility(View.INVISIBLE);
							if (mBarCallBack != null) {
								mBarCallBack.setMenuEnabled(false);
							}

							if (editModeListener != null) {
								editModeListener.onEditMedia(mediaObject, true);
							}
						}
					} else if (getString(R.string.cancel).equals(textStr)) {
						onDragViewDelete(dragMediaView);
					}
				}
			});
		}

		if (addItemButton != null) {
			addItemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String textStr = addItemButton.getText().toString();
					pauseVideo();
					// Starting an add clears the selection and the overlay; addingMode stops
					// updateCurrentCollage from reselecting. showGallery may still refuse when
					// canAddAt fails at the player position.
					if (textStr.equals(getString(R.string.add_collage))) {
						setPlayback(true, 0);

						selectedCollage = null;
						currentCollage = null;
						mediaObject = null;
						selectedIndex = -1;
						onExitMixItemEditMode();
						addingMode = true;
						showGallery();
					} else if (textStr.equals(getString(R.string.complete))) {
						onCompleteClick();
					}
				}
			});
		}

		// onDrag records the latest range for every move and onDragEnd commits it. Pressed thumb 1
		// changes the start, 2 changes the end, and any other value moves the whole item.
		thumbNailLines.setSubtitleThumbNailListener(new SubtitleThumbNailListener() {
			int previousStart;
			int subIndex;
			int startTime;
			int endTime;
			boolean moving;

			@Override
			public void onDragEnd() {
				timeLayout.setVisibility(View.VISIBLE);
				thumbDragging = false;
				pauseVideo();
				// The collage is looked up by the index recorded in the last onDrag.
				currentCollage = collageManager.getCollage(subIndex);
				mediaObject = currentCollage.getMediaObject();

				// A moved item keeps its length: the snapped start and the end are written to both
				// the strip info and the media's range in seconds.
				if (moving) {
					startTime = player.getEditor().getCorrectTimeStamp(startTime);
					player.seekTo(timelineScrollView.getProgress());
					$(R.id.arrow_left).setVisibility(View.GONE);
					$(R.id.arrow_right).setVisibility(View.GONE);
					currentCollage.getSubInfo().setTimeLine(startTime, endTime);
					currentCollage.getMediaObject().setTimelineRange(TimeUtils.toSeconds(startTime), TimeUtils.toSeconds(endTime));
				} else {
					if(mediaObject.getMediaType()==MediaType.MEDIA_VIDEO_TYPE)
					{
						//右侧超出视频实际时长判断和左侧超出起始位置判断
						float maxDuration = (mediaObject.getIntrinsicDuration() - mediaObject.getTrimEnd())/mediaObject.getSpeed();
						if(TimeUtils.toSeconds(endTime)-mediaObject.getTimelineTo()>maxDuration)
						{
							endTime = TimeUtils.toMilliseconds(maxDuration + mediaObject.getTimelineTo());
						}
						// The start may not reach back beyond the trimmed-in part. For trimStart
						// 1, speed 2 and from 3 s, a start of 2 s gives (2-3)*2+1 = -1, so the
						// start becomes -0.5+3 = 2.5 s.
						if((TimeUtils.toSeconds(startTime)-mediaObject.getTimelineFrom())*mediaObject.getSpeed()+mediaObject.getTrimStart()<0f)
						{
							startTime = TimeUtils.toMilliseconds(-mediaObject.getTrimStart()/mediaObject.getSpeed() + mediaObject.getTimelineFrom());
						}
					}
					startTime = player.getEditor().getCorrectTimeStamp(startTime);
					currentCollage.updateMixInfo(startTime,endTime);
				}

				SubInfo subInfo = currentCollage.getSubInfo();
				// The strip is redrawn from the stored info, and the updated collage is passed to
				// CollageUtils.insertCollage.
				thumbNailLines.applySubTime(subInfo.getId(), subInfo.getTimelinefrom(), subInfo.getTimelineTo());
				CollageUtils.insertCollage(currentCollage);

				// Overlay visibility and selection are recomputed at the player position after the
				// edit.
				int progress = player.getCurrentPosition();
				if (mediaObject != null && dragMediaView != null) {
					float currentTime = TimeUtils.toSeconds(progress);
					float from = mediaObject.getTimelineFrom();
					float duration = mediaObject.getTimelineTo();
					if (currentTime < from || currentTime > duration) {
						dragMediaView.setVisibility(View.GONE);
					} else {
						dragMediaView.setVisibility(View.VISIBLE);
					}
				}

				onPlayProgressChanged(progress);
			}

			@Override
			public void onDrag(int index, int start, int end) {
				timeLayout.setVisibility(View.GONE);

				pauseVideo();
				// Keeps the previous start so the direction arrows can compare against it.
				previousStart = startTime;
				subIndex = index;
				startTime = start;
				endTime = end;
				moving = false;

				final int progress = timelineScrollView.getProgress();

				if(mediaObject.getMediaType()==MediaType.MEDIA_VIDEO_TYPE)
				{
					SubInfo subInfo = collageManager.getCollage(index).getSubInfo();

					// Same video clamp as onDragEnd for the end handle. At the limit, the strip is
					// redrawn with the clamped end and fast moving is turned off.
					if (thumbNailLines.getPressedThumb() == 2) {
						if((TimeUtils.toSeconds(end)-mediaObject.getTimelineTo())>(mediaObject.getIntrinsicDuration() - mediaObject.getTrimEnd())/mediaObject.getSpeed())
						{
							endTime = TimeUtils.toMilliseconds((mediaObject.getIntrinsicDuration() - mediaObject.getTrimEnd())/mediaObject.getSpeed() + mediaObject.getTimelineTo());
							thumbNailLines.setCanFastMove(false);
							thumbNailLines.applySubTime(subInfo.getId(), subInfo.getTimelinefrom(), endTime);
						}
						else
						{
							thumbNailLines.setCanFastMove(true);
						}
						player.seekTo(progress);


					} else if (thumbNailLines.getPressedThumb() == 1) {
						if((TimeUtils.toSeconds(start)-mediaObject.getTimelineFrom())*mediaObject.getSpeed()+mediaObject.getTrimStart()<0f)
						{
							startTime = TimeUtils.toMilliseconds(-mediaObject.getTrimStart()/mediaObject.getSpeed() + mediaObject.getTimelineFrom());
							thumbNailLines.setCanFastMove(false);
							thumbNailLines.applySubTime(subInfo.getId(), startTime, subInfo.getTimelineTo());
						}
						else
						{
							thumbNailLines.setCanFastMove(true);
						}
						player.seekTo(progress);

					} else {
						// A whole-item move sets thumbDragging, which suppresses automatic
						// selection until onDragEnd.
						thumbDragging = true;
						player.seekTo(progress);
						updateProgress(progress);
						moving = true;
						thumbNailLines.setCanFastMove(true);
					}
				}
				else
				{
					// Images have no source length, so their handles are not clamped.
					if (thumbNailLines.getPressedThumb() == 2) {
						player.seekTo(progress);

					} else if (thumbNailLines.getPressedThumb() == 1) {
						player.seekTo(progress);
					} else {
						thumbDragging = true;
						player.seekTo(progress);
						updateProgress(progress);
						moving = true;
					}
				}


				// The arrows show the move direction against the previous start; an equal start
				// leaves them as they were.
				if (moving) {
					if (start > previousStart) {
						$(R.id.arrow_left).setVisibility(View.GONE);
						$(R.id.arrow_right).setVisibility(View.VISIBLE);
					} else if (start < previousStart) {
						$(R.id.arrow_left).setVisibility(View.VISIBLE);
						$(R.id.arrow_right).setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onPressed() {
				pauseVideo();
			}
		});
		collageAdapter.setListener(new ValueListener<CollageInfo>() {
			@Override
			public void onValueChanged(int index, CollageInfo item) {
				selectedCollage = item;
				// Selecting in the list hands the collage's id to the subclass.
				onCollageSelected(item.getId());
			}
		});
		playerStateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				togglePlayState();
			}
		});

		if (deleteItemButton != null) {
			deleteItemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onDragViewDelete(dragMediaView);
					// After deleting, the list stays visible only if more than one collage still
					// covers the player position.
					if (collageAdapter.countMatches(player.getCurrentPosition()) > 1) {
						collageRecyclerView.setVisibility(View.VISIBLE);
					} else {
						collageRecyclerView.setVisibility(View.GONE);
					}
				}
			});
		}

		timelineScrollView.addScrollListener(timelineScrollListener);
		timelineScrollView.setViewTouchListener(new TimelineTouchListener() {
			@Override
			public void onTouchDown() {
			}

			@Override
			public void onTouchMove() {
				// Touch moves and releases clamp the scroll progress into 0 to the duration, then
				// update the labels and the selection.
				int progress = timelineScrollView.getProgress();
				progress = Math.min(player.getDuration(), progress);
				progress = Math.max(0, progress);
				updateProgress(progress);
				seekTo2(progress);
			}

			@Override
			public void onTouchUp() {
				timelineScrollView.stopScroll();
				int progress = timelineScrollView.getProgress();
				progress = Math.min(player.getDuration(), progress);
				progress = Math.max(0, progress);
				updateProgress(progress);
				seekTo2(progress);
			}
		});
	}

	/**
	 * Refuses with a message when canAddAt fails at the player position; otherwise it swaps the
	 * add controls for the gallery.
	 */
	private void showGallery() {
		int videoTime = player.getCurrentPosition();
		if (!canAddAt(videoTime, true)) {
			return;
		}

		if (mBarCallBack != null) {
			mBarCallBack.setMenuEnabled(false);
		}
		addLayout.setVisibility(View.GONE);
		fragmentParents.setVisibility(View.VISIBLE);
		videoRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// galleryTab survives between openings: 0 is the video page and 1 the photo page.
				galleryTab = 0;
				if (galleryFragment != null) {
					galleryFragment.showVideoPage();
				}
			}
		});

		photoRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				galleryTab = 1;
				if (galleryFragment != null) {
					galleryFragment.showPhotoPage();
				}
			}
		});

		if (galleryFragment == null) {
			galleryFragment = GalleryFragment.newInstance();
		}
		formatGroup.check(galleryTab == 0 ? R.id.rbVideo : R.id.rbPhoto);
		galleryFragment.setVideoFirst(galleryTab == 0);
		galleryFragment.setChangeSizeListener(new GalleryFragment.ChangeSizeListener() {
			@Override
			public void onChangeSize() {
				// Each size request toggles the scroll layout between full parent and normal
				// height.
				collageScrollLayout.setEnableFullParent(!collageScrollLayout.isFullParent());
			}
		});
		galleryFragment.setMediaListener(new GalleryFragment.MediaSelectListener() {
			@Override
			public void onVideoSelected(GalleryItem item) {
				getVideoClickListener().onMediaClick(item);
			}

			@Override
			public void onPhotoSelected(GalleryItem item) {
				getPhotoClickListener().onMediaClick(item);
			}

			@Override
			public void onPageChanged(boolean isVideo) {
				// Swiping pages keeps the radio group in step with the gallery.
				galleryTab = isVideo ? 0 : 1;
				formatGroup.check(galleryTab == 0 ? R.id.rbVideo : R.id.rbPhoto);
			}
		});
		changeFragment(R.id.fragmentParent, galleryFragment);
		recycleParent.setVisibility(View.GONE);
		mediaTypeLayout.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.GONE);
		$(R.id.tmpBar).setVisibility(View.VISIBLE);
	}

	abstract GalleryFragment.MediaClickListener getVideoClickListener();

	abstract GalleryFragment.MediaClickListener getPhotoClickListener();

	private void initThumbNail() {
		// Passes half the screen width, the duration and the scroll view to fixThumbNail for the
		// strip.
		fixThumbNail(CoreUtils.getMetrics().widthPixels / 2, thumbNailLines, timelineDuration, timelineScrollView);
	}

	public void setDragBorderLineView(DragBorderLineView dragBorderLineView) {
		this.dragBorderLineView = dragBorderLineView;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host context must implement EditorHost and the activity SceneProvider; otherwise the
		// casts throw ClassCastException.
		player = (EditorHost) context;
		editorListener = (SceneProvider) getActivity();
	}

	protected CollageAdapter collageAdapter;
	protected RecyclerView collageRecyclerView;
	private View wordHintView;
	protected ThumbNailLines thumbNailLines;

	private ExtButton deleteItemButton, editItemButton;
	private Button addItemButton;
	private LinearLayout subtitleMediaLayout;
	protected TimelineHorizontalScrollView timelineScrollView;
	protected EditorHost player;
	protected CollageManager collageManager;
	private View mediaTypeLayout;
	private View recycleParent;
	protected SceneProvider editorListener;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		// Scroll callbacks read the player's position until the first scroll ends.
		enableScrollListener = false;
		// The manager is built from the collages the timeline reports at the cursor, and the list,
		// strip and snapshot below all read it.
		collageManager = new CollageManager(Timeline.getInstance().getCollagesAtCursor());
		mRoot = inflater.inflate(R.layout.vepub_fragment_collage_layout, container, false);

		selectedIndex = -1;
		collageScrollLayout = $(R.id.collageScrollLayout);
		Rect bounds = new Rect();
		container.getGlobalVisibleRect(bounds);

		Rect parentBounds = new Rect();
		// Uses the container's parent, so container must be non-null here.
		View parentView = (View) container.getParent();
		parentView.getGlobalVisibleRect(parentBounds);

		// Turns the pixel height into a fraction of the parent's height; for example, 500 over
		// 1500 gives about 0.333.
		collageScrollLayout.setDefaultHeight(defaultHeight / (parentBounds.height() + 0.0f));
		addedText = $(R.id.tvAdded);
		addedText.setVisibility(View.GONE);
		locked = false;

		addLayout = $(R.id.add_layout);
		fragmentParents = $(R.id.fragmentParents);
		fragmentParents.setVisibility(View.GONE);

		initialized = false;

		wordHintView = $(R.id.word_hint_view);

		addProgressText = $(R.id.tvAddProgress);
		timeLayout = $(R.id.llTime);
		fastStartButton = $(R.id.btn_fast_start);
		fastEndButton = $(R.id.btn_fast_end);

		totalDurationText = $(R.id.tv_total_duration);
		playerStateButton = $(R.id.ivPlayerState);

		timelineScrollView = $(R.id.priview_subtitle_line);
		subtitleMediaLayout = $(R.id.subtitleline_media);
		thumbNailLines = $(R.id.subline_view);
		thumbNailLines.setEnableAnim(false);
		thumbNailLines.setEnableRepeat(true);
		thumbNailLines.setScrollView(timelineScrollView);

		addItemButton = $(R.id.btn_add_item);
		editItemButton = $(R.id.btn_edit_item);
		deleteItemButton = $(R.id.btn_del_item);
		titleText = $(R.id.tvTitle);
		// Registered here and removed in onDestroyView.
		player.addPlayerListener(playerListener);

		addItemButton.setText(R.string.add_collage);
		Drawable topDrawable = ContextCompat.getDrawable(mContext, R.drawable.vepub_ic_pip);
		topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
		addItemButton.setCompoundDrawables(null, topDrawable, null, null);

		collageRecyclerView = $(R.id.recyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		collageRecyclerView.setLayoutManager(layoutManager);
		collageRecyclerView.setItemAnimator(new DefaultItemAnimator());
		collageAdapter = new CollageAdapter(addedText, collageManager.getAll());
		collageAdapter.setEmptyView(titleText);
		collageRecyclerView.setAdapter(collageAdapter);

		// Scrolling the list seeks the player and moves the timeline with fromUser true, so
		// updateProgressUI does not scroll the list back.
		scrollHelper = new ScrollSyncHandler(collageRecyclerView, layoutManager, collageAdapter, new ScrollSyncHandler.PositionListener() {
			@Override
			public void onPosition(int value) {
				if (player != null) {
					player.seekTo(value);
				}
				seekToPosition(value, true);
			}
		});
		scrollHelper.attach();

		mediaTypeLayout = $(R.id.mediaTypeLayout);
		recycleParent = $(R.id.recycleParent);
		formatGroup = $(R.id.rgFormat);
		videoRadio = $(R.id.rbVideo);
		photoRadio = $(R.id.rbPhoto);

		tmpBar = $(R.id.tmpBar);

		refreshMenu();

		// Rebuilt on each view creation from new CollageInfo objects made from the current
		// collages.
		originalCollages.clear();
		for (CollageInfo collage : collageManager.getAll()) {
			originalCollages.add(new CollageInfo(collage));
		}

		totalDurationText.setText(TimeFormatter.format(player.getDuration(), true, true));
		fastStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (player.isPlaying()) {
					player.pause();
				}
				// Fast start moves the cursor to 50 ms, not 0.
				int startTime = 50;
				scrollTimelineTo(timeToPosition(startTime));
				updateProgress(startTime);
			}
		});
		fastEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (player.isPlaying()) {
					player.pause();
				}
				// Fast end scrolls to the full duration but labels duration minus 50; for 30000 ms
				// the label shows 29950.
				int movePos = timelineDuration - 50;
				scrollTimelineTo(timeToPosition(timelineDuration));
				updateProgress(movePos);
			}
		});

		$(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		$(R.id.btnSure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onConfirm();
			}
		});
		// Picks the collage under the player's position for the first display.
		seekTo2(player.getCurrentPosition());

		return mRoot;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		galleryFragment = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Reverses the registrations made in onCreateView and initListeners, and releases the
		// overlay.
		scrollHelper.detach();
		player.removePlayerListener(playerListener);
		timelineScrollView.removeScrollListener(timelineScrollListener);
		thumbNailLines.setSubtitleThumbNailListener(null);
		galleryFragment = null;
		if (mediaContainer != null) {
			mediaContainer.removeAllViewsInLayout();
		}
		if (dragMediaView != null) {
			dragMediaView.release();
			dragMediaView = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (playerStateButton != null) {
			playerStateButton.setImageResource(R.drawable.vepub_edit_music_play);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The duration must be set before initThumbNail and timeToPosition use it.
		timelineDuration = player.getDuration();
		timelineScrollView.setCanTouch(true);
		thumbNailLines.setCantouch(true);
		thumbNailLines.setMoveItem(true);
		thumbNailLines.setNeedOverall(true);
		thumbNailLines.setSceneList(editorListener.getScenes());
		if (isSmallFunction) {
			playerStateButton.setVisibility(View.VISIBLE);
			thumbNailLines.reloadThumbs();
		}
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("");
		initThumbNail();

		int time = player.getCurrentPosition();
		// Starts the timeline at the player's current position.
		timelineScrollView.setPreScrollX(timeToPosition(time));
		updateProgressUI(time, false);
		timelineScrollView.post(new Runnable() {
			@Override
			public void run() {
				wordHintView.setVisibility(View.GONE);
			}
		});
		// Posted after the hint runnable; both run on the UI thread after layout, in posting
		// order.
		timelineScrollView.post(refreshRunnable);
		initListeners();
	}

	/**
	 * While a play-through is pending, the current collage's end in the strip is redrawn at the
	 * given time before the timeline moves.
	 */
	void seekToPosition(int start, boolean fromUser) {
		if (playOnComplete && currentCollage != null) {
			SubInfo firstSub = currentCollage.getSubInfo();
			thumbNailLines.applySubTime(firstSub.getId(), firstSub.getTimelinefrom(), start);
		}
		scrollTimelineTo(timeToPosition(start));
		updateProgressUI(start, fromUser);
	}

	/**
	 * Replaces any existing overlay and builds a new one from the mediaObject field, so
	 * mediaObject must already hold this collage's media; only the view id comes from the
	 * parameter.
	 */
	void attachDragMediaView(CollageInfo collage) {
		if (dragMediaView != null) {
			mediaContainer.removeView(dragMediaView);
			dragMediaView.release();
			dragMediaView = null;
		}
		final int[] dstSize = {mediaContainer.getWidth(), mediaContainer.getHeight()};
		RectF showRect = mediaObject.getShowRectF();
		// The show rectangle is stored as fractions of the container; for example, left 0.25 on a
		// 1080 px wide container gives 270.
		Rect showRectNew = new Rect((int) (showRect.left * dstSize[0]),
				(int) (showRect.top * dstSize[1]),
				(int) (showRect.right * dstSize[0]),
				(int) (showRect.bottom * dstSize[1]));
		dragMediaView = new DragMediaView(mediaContainer.getContext(), -mediaObject.getShowAngle(), dstSize, showRectNew,
				FlipType.FLIP_TYPE_NONE);
		dragMediaView.setControl(true);
		dragMediaView.setDelListener(new DragMediaView.DeleteListener() {
			@Override
			public void onDelete(DragMediaView dragMediaView) {
				onDragViewDelete(dragMediaView);
			}

			@Override
			public void onCopy() {

			}
		});
		dragMediaView.setTouchListener(new DragMediaView.TouchListener() {
			private long lastTime = 0;
			private int lastX = 0;
			private int lastY = 0;
			// Tolerance for centre guide lines and for vibration.
			private final int gap = CoreUtils.dpToPixel(10);

			@Override
			public void onTransformChanged() {
				if (dragMediaView == null) {
					return;
				}
				RectF cropRect = dragMediaView.getSrcRectF();
				if (dragBorderLineView != null) {
					int centerX = mediaContainer.getWidth() / 2;
					Point mediaCenter = dragMediaView.getCenter();
					// A guide line shows when the media centre is within gap of the container's
					// centre on that axis.
					boolean shouldV = Math.abs(mediaCenter.x - centerX) < gap;
					dragBorderLineView.setVerticalVisible(shouldV);
					int centerY = mediaContainer.getHeight() / 2;
					boolean shouldH = Math.abs(mediaCenter.y - centerY) < gap;
					dragBorderLineView.setHorizontalVisible(shouldH);
					if (shouldV || shouldH) {
						// Vibrates at most once a second, and only when the centre has moved more
						// than gap from where it last vibrated.
						if (System.currentTimeMillis() - lastTime > 1000) {
							boolean enable = Math.abs(lastX - mediaCenter.x) > gap || Math.abs(lastY - mediaCenter.y) > gap;
							if (enable) {
								lastTime = System.currentTimeMillis();
								lastX = mediaCenter.x;
								lastY = mediaCenter.y;
								TimeUtils.vibrate(getActivity());
							}
						}
					}
				}

				// Every transform writes the crop and angle to the media and refreshes the editor,
				// pausing first if playing.
				showRectF = cropRect;
				showAngle = -dragMediaView.getRotateAngle();
				mediaObject.setShowAngle(showAngle);
				mediaObject.setShowRectF(cropRect);
				if (player.isPlaying()) {
					pauseVideo();
				}
				mediaObject.refresh();
				player.getEditor().refresh();
			}

			@Override
			public void onTransformEnd() {
				if (dragBorderLineView != null) {
					dragBorderLineView.setVerticalVisible(false);
					dragBorderLineView.setHorizontalVisible(false);
				}
			}
		});
		mediaContainer.addView(dragMediaView);
		dragMediaView.setId(collage.getSubInfo().getId());
	}

	public void exitEditMode() {
		if (mBarCallBack != null) {
			mBarCallBack.setMenuEnabled(true);
		}
		pauseVideo();

		// Restores the bar and the list's visibility, then reselects at the player position.
		editMode = false;
		tmpBar.setVisibility(View.VISIBLE);
		if (collageAdapter.countMatches(player.getCurrentPosition()) > 1) {
			collageRecyclerView.setVisibility(View.VISIBLE);
		} else {
			collageRecyclerView.setVisibility(View.GONE);
		}
		onPlayProgressChanged(player.getCurrentPosition());
	}

	public void setDefaultHeight(int defaultHeight) {
		this.defaultHeight = defaultHeight;
	}

	/**
	 * Has no effect when no overlay exists.
	 */
	public void setDragControl(boolean canDrag) {
		if (dragMediaView != null) {
			dragMediaView.setControl(canDrag);
		}
	}

	void hideGallery() {
		// Reverses showGallery: full-parent mode off, fragment removed, add controls shown again.
		collageScrollLayout.setEnableFullParent(false);
		removeFragment(galleryFragment);
		updateListVisibility();
		mediaTypeLayout.setVisibility(View.GONE);
		fragmentParents.setVisibility(View.GONE);
		addLayout.setVisibility(View.VISIBLE);
	}

	boolean isFragmentShown() {
		return fragmentParents != null && fragmentParents.getVisibility() == View.VISIBLE;
	}

	/**
	 * The title view stands in for the list when the adapter is empty.
	 */
	void updateListVisibility() {
		if (collageAdapter.getItemCount() > 0) {
			recycleParent.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.GONE);
		} else {
			recycleParent.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Strip and list are rebuilt from the manager in the same order; -1 means nothing is selected.
	 */
	public void refreshCollages() {
		ArrayList<SubInfo> subs = new ArrayList<>();
		int size = collageManager.getAll().size();
		for (int i = 0; i < size; i++) {
			subs.add(collageManager.getAll().get(i).getSubInfo());
		}
		thumbNailLines.setSubs(subs);
		collageAdapter.setCollageList(collageManager.getAll(), -1);
	}

	void resetToAddState() {
		deleteItemButton.setEnabled(false);
		editItemButton.setEnabled(false);
		addItemButton.setText(R.string.add_collage);
		if (mBarCallBack != null) {
			mBarCallBack.setMenuEnabled(true);
		}

		refreshMenu();
	}

	void showAddState(int video) {
		deleteItemButton.setEnabled(true);
		editItemButton.setEnabled(true);
		editItemButton.setText(getString(R.string.edit));
		addItemButton.setVisibility(View.VISIBLE);
		addItemButton.setText(R.string.add_collage);
		if (mBarCallBack != null) {
			mBarCallBack.setMenuEnabled(true);
		}
	}

	/**
	 * Switches the edit button to cancel and the add button to complete; their click handlers
	 * dispatch on these labels.
	 */
	void showCompleteState(int index) {
		thumbNailLines.selectSub(index);
		thumbNailLines.setHideCurrent();
		deleteItemButton.setEnabled(false);
		editItemButton.setEnabled(true);
		editItemButton.setText(R.string.cancel);
		addItemButton.setText(R.string.complete);
		if (mBarCallBack != null) {
			mBarCallBack.setMenuEnabled(false);
		}
	}

	void resetButtons() {
		editItemButton.setEnabled(false);
		addItemButton.setText(R.string.add_collage);
		deleteItemButton.setEnabled(false);
		if (mBarCallBack != null) {
			mBarCallBack.setMenuEnabled(true);
		}
	}

	/**
	 * Returns to the add state after an add: highlight off, buttons reset, bar and menu shown.
	 */
	void onAddFinished() {
		thumbNailLines.setShowCurrentFalse();
		addItemButton.setText(R.string.add_collage);
		addItemButton.setVisibility(View.VISIBLE);
		editItemButton.setEnabled(false);
		deleteItemButton.setEnabled(false);
		tmpBar.setVisibility(View.VISIBLE);
		if (mBarCallBack != null) {
			mBarCallBack.setMenuEnabled(true);
		}
		refreshMenu();
		updateListVisibility();
	}

	/**
	 * Removes and releases the overlay; safe to call when there is none, since it checks for null.
	 */
	void onExitMixItemEditMode() {
		android.util.Log.e(TAG, "onExitMixItemEditMode: " + dragMediaView);
		if (dragMediaView != null) {
			mediaContainer.removeView(dragMediaView);
			dragMediaView.release();
			dragMediaView = null;
		}
	}

	@Override
	public void onPlayerPauseUI() {
		pauseVideo();
	}

	void refreshMenu() {
		updateListVisibility();
		// When bGoneMenu is set, the side buttons and title are hidden after the list visibility
		// has been updated.
		if (bGoneMenu) {
			$(R.id.btnLeft).setVisibility(View.GONE);
			$(R.id.btnRight).setVisibility(View.GONE);
			titleText.setVisibility(View.GONE);
		}
	}

	void playVideo() {
		player.start();
		playerStateButton.setImageResource(R.drawable.vepub_edit_music_pause);
	}

	/**
	 * Keeps the play button icon in step with the player state.
	 */
	void pauseVideo() {
		player.pause();
		playerStateButton.setImageResource(R.drawable.vepub_edit_music_play);
	}

	/**
	 * When the media is sideways the screen axes are swapped, so a vertical flip on screen toggles
	 * the horizontal flag (NONE→H, H→NONE, V→VH, VH→V); otherwise it toggles the vertical flag.
	 */
	public void flipVertical() {
		if (dragMediaView == null || mediaObject == null) {
			return;
		}
		boolean shouldReserve = isSideways();
		FlipType flipType = dragMediaView.getFlipType();
		if (shouldReserve) {
			if (flipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_VERTICAL);
			} else if (flipType == FlipType.FLIP_TYPE_VERTICAL) {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL);
			} else if (FlipType.FLIP_TYPE_HORIZONTAL == flipType) {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_NONE);
			} else {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_HORIZONTAL);
			}
		} else {
			if (flipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_HORIZONTAL);
			} else if (flipType == FlipType.FLIP_TYPE_HORIZONTAL) {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL);
			} else if (flipType == FlipType.FLIP_TYPE_VERTICAL) {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_NONE);
			} else {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_VERTICAL);
			}
		}
		mediaObject.setFlipType(dragMediaView.getFlipType());
		mediaObject.refresh();
		player.getEditor().refresh();
	}

	/**
	 * Mirror of flipVertical: when sideways it toggles the vertical flag, otherwise the horizontal
	 * one.
	 */
	public void flipHorizontal() {
		if (dragMediaView == null || mediaObject == null) {
			return;
		}
		boolean shouldReserve = isSideways();
		FlipType flipType = dragMediaView.getFlipType();
		if (shouldReserve) {
			if (flipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_HORIZONTAL);
			} else if (FlipType.FLIP_TYPE_HORIZONTAL == flipType) {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL);
			} else if (FlipType.FLIP_TYPE_VERTICAL == flipType) {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_NONE);
			} else {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_VERTICAL);
			}
		} else {
			if (flipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_VERTICAL);
			} else if (flipType == FlipType.FLIP_TYPE_VERTICAL) {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL);
			} else if (FlipType.FLIP_TYPE_HORIZONTAL == flipType) {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_NONE);
			} else {
				dragMediaView.setFlipType(FlipType.FLIP_TYPE_HORIZONTAL);
			}
		}
		mediaObject.setFlipType(dragMediaView.getFlipType());
		mediaObject.refresh();
		player.getEditor().refresh();
	}

	/**
	 * Adds 90 to the stored angle, applies it to the overlay, and stores the negated angle the
	 * overlay reports; for a stored 0, setAngle receives 90.
	 */
	public void rotate90() {
		if (dragMediaView == null || mediaObject == null) {
			return;
		}
		int angle = mediaObject.getShowAngle();
		angle += 90;
		dragMediaView.setAngle(angle);
		int res = -dragMediaView.getRotateAngle();
		mediaObject.setShowAngle(res);
		mediaObject.refresh();
		player.getEditor().refresh();
	}

}
