/*
 * Keeps the filter effects of a recording session, one FilterEffectInfoEx per EffectInfo hashCode,
 * and drives them with recording time and pause state. The list keeps insertion order for updates,
 * while the sparse array gives lookup by hash. createEffect, removeEffect and clear change both
 * structures together so they stay in step.
 */
package com.alvaza.recorder;

import android.util.SparseArray;

import com.alvaza.models.EffectInfo;
import com.alvaza.recorder.api.RecorderFilterEffectCtrl;
import com.alvaza.recorder.modal.PlaybackListener;

import java.util.ArrayList;

class FilterEffectRecorderGroup implements PlaybackListener {

	private SparseArray<FilterEffectInfoEx> effectsById;
	private ArrayList<FilterEffectInfoEx> effects;

	private RecorderPreviewUtil previewUtil;

	public FilterEffectRecorderGroup(RecorderPreviewUtil previewUtil) {
		this.previewUtil=previewUtil;
		effects = new ArrayList<FilterEffectInfoEx>();
		effectsById = new SparseArray<FilterEffectInfoEx>();
	}


	public synchronized RecorderFilterEffectCtrl createEffect(EffectInfo filterEffect, int trackIndex) {
		if (filterEffect == null) {
			return null;
		}
		
		// Asking again for an effect with the same hashCode returns the existing wrapper rather
		// than building a second one.
		FilterEffectInfoEx effectProgram = effectsById.get(filterEffect.hashCode());
		if (effectProgram != null) {
			return effectProgram;
		}
		FilterEffectInfoEx filter = new FilterEffectInfoEx(previewUtil,filterEffect);
		effectsById.put(filterEffect.hashCode(), filter);
		effects.add(filter);
		return filter;
	}
	

	@Override
	public void setSpeed(double speed) {
	}
	
	synchronized void update(long time) {
		// Effects receive the time in the order they were created.
		for (FilterEffectInfoEx filter : effects) {
				filter.applyTime(time);
		}
	}
	@Override
	public synchronized void onRecordStateChange(boolean recording, boolean restart) {
		for (FilterEffectInfoEx effect: effects) {
			// Each effect is paused or resumed together with the recording; restart is passed
			// through unchanged.
			effect.setActive(recording, restart);
		}
	}
	public synchronized boolean clear() {
		boolean result=effects.size()>0;
		for (FilterEffectInfoEx filter : effects) {
			// Each effect's preview visual is destroyed before both collections are emptied.
			filter.getPreviewVisual().destroy();
		}
		effects.clear();
		effectsById.clear();
		return result;
	}

	public synchronized boolean removeEffect(EffectInfo filterEffect) {
		if (filterEffect == null) {
			return false;
		}
		FilterEffectInfoEx program = effectsById.get(filterEffect.hashCode());
		if (program != null) {
			effectsById.remove(filterEffect.hashCode());
			effects.remove(program);
			program.getPreviewVisual().destroy();
			return true;
		}
		return false;
	}

	public void reset() {
		for (FilterEffectInfoEx filter : effects) {
				filter.reset();
		}
	}
	
	
	
}
