/*
 * Drives one view's vertical offset through a percent value, 0 meaning in place and 100 meaning
 * shifted down by its full height. Show and hide both animate from the current percent to their
 * target through one ValueAnimator at a time, so a new call stops the old slide and continues from
 * where it stood. Each animation frame calls moveTo, which sets the translation and reports the
 * percent; the end handler then sets the final visibility.
 */
package com.dalsano.mobile.dialer.utils.slideup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Slides a view up into place (show) or down out of sight (hide). The listener hears how far the
 * view is slid down, from 0 (fully shown) to 100 (fully hidden), and the view's visibility once a
 * slide ends: VISIBLE after show, GONE after hide.
 */
public class SlideUpPanel {

    private static final long SLIDE_MILLIS = 250;

    public interface SlideUpListener {
        void onSlide(float percent);

        void onStateChanged(int visibility);
    }

    private final View view;
    private SlideUpListener listener;
    private ValueAnimator animator;
    /**
     * Shared by all slides so a reversed slide starts from the current offset instead of jumping.
     */
    private float percent = 0;

    public SlideUpPanel(View view) {
        this.view = view;
    }

    public void setSlideUpListener(SlideUpListener listener) {
        this.listener = listener;
    }

    public void show() {
        slideTo(0, View.VISIBLE);
    }

    public void hide() {
        slideTo(100, View.GONE);
    }

    public void hideImmediately() {
        // Cancelled first so a running slide cannot move the view back after the jump to 100.
        cancelSlide();
        moveTo(100);
        view.setVisibility(View.GONE);
        if (listener != null) {
            listener.onStateChanged(View.GONE);
        }
    }

    private void slideTo(float target, final int endVisibility) {
        cancelSlide();
        // Made visible even for a hide, so the view is seen sliding away; GONE is applied only
        // when the slide completes.
        view.setVisibility(View.VISIBLE);
        animator = ValueAnimator.ofFloat(percent, target);
        // The duration is fixed, so reversing a slide halfway takes the full 250 ms to cover half
        // the distance.
        animator.setDuration(SLIDE_MILLIS);
        animator.addUpdateListener(a -> moveTo((Float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            // Cancelling an animator also fires onAnimationEnd, so this flag stops a superseded
            // slide from setting its visibility over the newer one.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (cancelled) {
                    return;
                }
                view.setVisibility(endVisibility);
                if (listener != null) {
                    listener.onStateChanged(endVisibility);
                }
            }
        });
        animator.start();
    }

    private void cancelSlide() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void moveTo(float newPercent) {
        percent = newPercent;
        // A view 400 px tall at percent 25 moves down 100 px; a view not yet laid out has height 0
        // and does not move.
        view.setTranslationY(view.getHeight() * percent / 100f);
        if (listener != null) {
            listener.onSlide(percent);
        }
    }
}
