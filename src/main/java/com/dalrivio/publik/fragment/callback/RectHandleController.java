/*
 * Wires a panel of nine anchor buttons and four nudge buttons to a HandleListener, and computes
 * where a rect's centre should go for a chosen anchor. bind stores the listener and attaches the
 * two shared click listeners. Anchor clicks forward the clicked view id, and nudge clicks report a
 * 0.01 step in one direction. getAnchorPoint works in normalized units where the frame spans 0 to
 * 1.
 */
package com.dalrivio.publik.fragment.callback;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.dalrivio.publik.R;

public class RectHandleController {

    public interface HandleListener {
        void onHandleClick(int id);

        /**
         * Each call carries one nonzero delta: negative for left or top, positive for right or
         * bottom.
         */
        void onMove(float left, float right, float top, float bottom);
    }

    private HandleListener callback;
    private View.OnClickListener anchorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // callback is null before bind or when bind was given null, and clicks are ignored
            // then.
            if (callback != null) {
                callback.onHandleClick(v.getId());
            }
        }
    };
    private View.OnClickListener moveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callback != null) {
                if (v.getId() == R.id.btn_move_left) {
                    callback.onMove(-0.01F, 0, 0, 0);
                } else if (v.getId() == R.id.btn_move_right) {
                    callback.onMove(0, 0.01F, 0, 0);
                } else if (v.getId() == R.id.btn_move_top) {
                    callback.onMove(0, 0, -0.01F, 0);
                } else if (v.getId() == R.id.btn_move_bottom) {
                    callback.onMove(0, 0, 0, 0.01F);
                }
            }
        }
    };

    public PointF getAnchorPoint(RectF rect, int id) {
        PointF anchorPoint = new PointF();
        if (id == R.id.btn_left_top) {
            // centerX - left is half the width, so this is the centre that puts the rect's
            // left-top corner at (0, 0); for example, rect (0.2, 0.3, 0.6, 0.5) gives (0.2, 0.1).
            anchorPoint.set(rect.centerX() - rect.left, rect.centerY() - rect.top);
        } else if (id == R.id.btn_right_top) {
            anchorPoint.set(rect.centerX() + (1 - rect.right), rect.centerY() - rect.top);
        } else if (id == R.id.btn_left_bottom) {
            anchorPoint.set(rect.centerX() - rect.left, rect.centerY() + 1 - rect.bottom);
        } else if (id == R.id.btn_right_bottom) {
            // centerX + 1 - right equals 1 - width/2, which places the right-bottom corner at (1,
            // 1); the same rect gives (0.8, 0.9).
            anchorPoint.set(rect.centerX() + 1 - rect.right, rect.centerY() + (1 - rect.bottom));
        } else if (id == R.id.btn_center_bottom) {
            // Edge-centre anchors fix the free axis at 0.5 and push only the other axis to the
            // frame edge.
            anchorPoint.set(.5f, rect.centerY() + (1 - rect.bottom));
        } else if (id == R.id.btn_center_top) {
            anchorPoint.set(.5f, rect.centerY() - rect.top);
        } else if (id == R.id.btn_center) {
            anchorPoint.set(.5f, .5f);
        } else if (id == R.id.btn_left_center) {
            anchorPoint.set(rect.centerX() - rect.left, .5f);
        } else if (id == R.id.btn_right_center) {
            anchorPoint.set(rect.centerX() + 1 - rect.right, .5f);
        } else {
            // Unknown ids fall back to the frame centre.
            anchorPoint.set(0.5F, 0.5F);
        }
        return anchorPoint;
    }

    public void bind(View contentView, HandleListener callback) {
        this.callback = callback;
        // With a null view only the listener is stored; otherwise every listed id is expected to
        // exist in the view.
        if (contentView != null) {
            contentView.findViewById(R.id.btn_left_top).setOnClickListener(anchorClickListener);// 左上锚点
            contentView.findViewById(R.id.btn_right_top).setOnClickListener(anchorClickListener);// 右上锚点
            contentView.findViewById(R.id.btn_left_bottom).setOnClickListener(anchorClickListener);// 左下锚点
            contentView.findViewById(R.id.btn_right_bottom).setOnClickListener(anchorClickListener);// 右下锚点
            contentView.findViewById(R.id.btn_center_top).setOnClickListener(anchorClickListener);// 上横向锚点
            contentView.findViewById(R.id.btn_center_bottom).setOnClickListener(anchorClickListener);// 下横向锚点
            contentView.findViewById(R.id.btn_left_center).setOnClickListener(anchorClickListener);// 左中间锚点
            contentView.findViewById(R.id.btn_right_center).setOnClickListener(anchorClickListener);// 右中间锚点
            contentView.findViewById(R.id.btn_center).setOnClickListener(anchorClickListener);// 中心

            // All four move buttons share one listener that branches on the view id.
            contentView.findViewById(R.id.btn_move_top).setOnClickListener(moveClickListener);
            contentView.findViewById(R.id.btn_move_bottom).setOnClickListener(moveClickListener);
            contentView.findViewById(R.id.btn_move_left).setOnClickListener(moveClickListener);
            contentView.findViewById(R.id.btn_move_right).setOnClickListener(moveClickListener);
        }
    }
}
