/*
 * Keeps one blend-effect control per BlendEffectObject, built as a BlendEffectObjectEx through the
 * EffectGroupBase cache, and exposes that cache's create, remove and clear operations under
 * blend-specific names.
 */
package com.alvaza.recorder;

import com.alvaza.models.BlendEffectObject;
import com.alvaza.recorder.api.RecorderBlendEffectCtrl;

import java.io.IOException;

class BlendEffectRecorderGroup
		extends EffectGroupBase<BlendEffectObject, BlendEffectObjectEx, RecorderBlendEffectCtrl> {

	BlendEffectRecorderGroup(RecorderPreviewUtil previewUtil) {
		super(previewUtil);
	}

	@Override
	protected RecorderBlendEffectCtrl createControl(BlendEffectObject effect) throws IOException {
		return new BlendEffectObjectEx(previewUtil,effect);
	}

	 boolean clear() {
		return releaseAll();
	}

	boolean removeEffect(BlendEffectObject blendEffect) {
		return removeObject(blendEffect);
	}


	RecorderBlendEffectCtrl getOrCreateEffect(BlendEffectObject effect) {
		return getOrCreate(effect);
	}

}
