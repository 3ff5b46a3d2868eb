/*
 * Spins a View endlessly and stops it, keeping one ObjectAnimator per view in a keyed view tag so
 * later calls reuse and find it.
 */
package app.ui2;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 动画相关工具类
 */
public abstract class AnimationUtils {

    private static final int ROTATION_TAG_KEY = 574835800;

    public static void startRotation(View view) {

        Object tag = view.getTag(ROTATION_TAG_KEY);
        if (tag instanceof ObjectAnimator) {
            ObjectAnimator animator = (ObjectAnimator) tag;
            // A running animator is left alone, so a second start does not jump back to 0°.
            if (animator.isStarted()) {
                return;
            }
            animator.start();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f);
            animator.setDuration(900);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            // Stored before starting so stopRotation and later starts find this same animator.
            view.setTag(ROTATION_TAG_KEY, animator);
            animator.start();
        }
    }

    public static void stopRotation(View view) {

        Object tag = view.getTag(ROTATION_TAG_KEY);
        if (tag instanceof ObjectAnimator) {
            ObjectAnimator animator = (ObjectAnimator) tag;
            try {
                animator.cancel();
            } catch (Throwable ignore) {
            }
        }
        // Runs even when no animator was stored.
        view.setRotation(0f);
    }

}
