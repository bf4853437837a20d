package extra.view.animation;

import android.view.animation.Animation;

/**
 * Animation.AnimationListener with empty bodies, so callers override only the callbacks they need.
 */
public class AnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
