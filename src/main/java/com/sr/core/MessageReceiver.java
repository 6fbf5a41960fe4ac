/*
 * Turns local broadcasts with the "com.srsdk.ACTION_MSG" action into typed callbacks for
 * subclasses. onReceive reads an integer message type and dispatches on it. Type 6 is a recording
 * outcome, split on the "result" extra; 9 signals that recording can begin; 11 carries an elapsed
 * duration; 12 is a screenshot outcome. Intents with any other action or type are ignored.
 */
package com.sr.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * onReceive is final, so subclasses can only react through the six abstract hooks and cannot
 * change how messages are decoded.
 */
abstract class MessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"com.srsdk.ACTION_MSG".equals(intent.getAction()))
            return;

        int msgType = intent.getIntExtra("com.srsdk.messageType", 0);

        if (6 == msgType) {
            // The -1 default means an intent without a "result" extra counts as a failure, so only
            // an explicit 0 reaches onSuccess.
            int result = intent.getIntExtra("result", -1);
            if (result == 0) {
                ArrayList<String> paths = intent.getStringArrayListExtra("intent_extra_rec_save_file_list");
                onSuccess(paths);
            } else {
                String errorMsg = intent.getStringExtra("result_msg");
                // A null "result_msg" is passed through unchanged; the sender attaches it only
                // when it is non-empty.
                onFailed(result, errorMsg);
            }
        } else if (9 == msgType) {
            // 可以开始录屏
            onRecordBegin();
        } else if (11 == msgType) {
            // 录屏时长
            int dur = intent.getIntExtra("intent_extra_record_duration", 0);
            onRecordDuration(dur);
        } else if (12 == msgType) {
            int result = intent.getIntExtra("result", -1);
            if (result == 0) {
                // 截图成功返回图片的保存路径
                String url = intent.getStringExtra("intent_extra_rec_save_file_list");
                // 截图类型
                String action = intent.getStringExtra("intent_action");
                // The type arrives as a string and is parsed here. A missing or non-numeric value
                // makes parseInt throw, so type stays -1; for example "1" gives 1 and null gives
                // -1.
                int type = -1;
                try {
                    type = Integer.parseInt(action);
                } catch (Exception e) {
                }
                onShotSuccess(url, type);
            } else {
                // 截图失败，返回错误信息
                onShotFailed(intent.getStringExtra("result_msg"));
            }
        }
    }

    /**
     * 截图成功
     */
    protected abstract void onShotSuccess(String url, int type);

    /**
     * 截图失败
     */
    protected abstract void onShotFailed(String msg);

    /**
     * 录制成功回调
     */
    protected abstract void onSuccess(ArrayList<String> pathList);

    /**
     * 录制失败回调
     *
     * @param code     错误码
     * @param errorMsg 错误消息
     */
    protected abstract void onFailed(int code, String errorMsg);

    /**
     * 是否可以开始录屏
     */
    protected abstract void onRecordBegin();

    /**
     * 实时上报录制时间
     *
     * @param duration 录制时间
     */
    protected abstract void onRecordDuration(int duration);
}
