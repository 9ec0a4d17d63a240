/*
 * Lets the user swipe a view that sits in a FrameLayout sideways or vertically to dismiss it, and
 * reports the outcome through DismissCallback. onTouch claims a horizontal or vertical swipe once
 * the finger passes the touch slop along a clearly dominant axis, and then moves the view with the
 * finger. On release it either runs a dismissal animation or returns the view to rest. A long
 * enough downward drag can also dismiss during the move itself. finishSwipe calls onDismiss and
 * restores the view's alpha, translation, height and margins so the view can be reused. The
 * velocity tracker, deltas and swipe flags for the gesture in progress live in fields and are
 * reset when the gesture ends.
 */
package com.fennonex.headsup.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

/**
 * view.animate() returns a ViewPropertyAnimator, which requires API level 12.
 */
@TargetApi(12)
public class SwipeDismissListener implements View.OnTouchListener {
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationDuration;
    private final View view;
    private boolean hasBottomMargin = false;
    private final DismissCallback callbacks;

    private int viewWidth = 1; // 1 and add width later
    private int viewHeight = 1; // 1 and add height later

    /**
     * Holds plus or minus touchSlop, in the direction the swipe was claimed; subtracting it from
     * the translation keeps the view from jumping by the slop distance when it starts to follow
     * the finger.
     */
    private int swipeOffset;

    private float downX;
    private float downY;
    /**
     * Hold the last displacement applied to the view between events and go back to 0 when a
     * gesture ends; the locals of the same name in UP and MOVE shadow them.
     */
    private float deltaX;
    private float deltaY;

    private boolean swipingHorizontally;
    private boolean swipingVertically;
    private boolean wasSwipingHorizontally;
    private boolean wasSwipingVertically;
    /**
     * Non-null only while a gesture is tracked: it is created on DOWN when canStartSwipe allows
     * it, and MOVE, UP and CANCEL do nothing without it.
     */
    private VelocityTracker velocityTracker;
    /**
     * Always null here; it is only passed through to onDismiss.
     */
    private final Object token;

    /**
     * swipeDown only decides whether a 200 px bottom margin is added while a gesture is tracked;
     * callbacks is used on every DOWN, so it must be non-null.
     */
    public SwipeDismissListener(View view, boolean swipeDown, DismissCallback callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // Four times the system minimum, so a flick has to be clearly fast before it counts as a
        // fling.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = view.getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.hasBottomMargin = swipeDown;
        this.token = null;
        this.callbacks = callbacks;
    }

    /**
     * direction is 0 for left, 1 for right, and 2 or 3 for the vertical cases chosen in onTouch;
     * the view's layout params must be FrameLayout.LayoutParams or the cast throws.
     */
    private void finishSwipe(final int direction) {
        // Direction 3 skips the collapse: onDismiss runs at once and only alpha and translationX
        // are reset.
        if (3 == direction) {
            callbacks.onDismiss(this.view, this.token, direction);
            this.view.setAlpha(1);
            this.view.setTranslationX(0);
            return;
        }
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                view.getLayoutParams();
        final int originalHeight = view.getHeight();

        // originalHeight is read before the animation starts because the height changes while it
        // runs; each frame writes the new height back through setLayoutParams so the layout
        // reflows, down to 1 px.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onDismiss runs while the view is still collapsed; afterwards the full height,
                // zero margins and zero translations are put back so the same view can be shown
                // again.
                callbacks.onDismiss(view, token, direction);
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setTranslationY(0);
                layoutParams.height = originalHeight;
                layoutParams.setMargins(0, 0, 0, 0);
                view.setLayoutParams(layoutParams);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(layoutParams);
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // offset because the view is translated during swipe
        event.offsetLocation(deltaX, deltaY);
        // The fields start at the placeholder 1, so a size is read on the first event that finds a
        // real size; a width of 0 or 1 is read again next time. With the cap, a release dismisses
        // on distance only beyond 245 px (491 / 2 in integer division), and the exit slide is 982
        // px.
        if (this.viewWidth < 2) {
            this.viewWidth = view.getWidth(); // init this.viewWidth here as the
            if (this.viewWidth > 491) {
                this.viewWidth = 491;
            }
            // view has a width by now
        }
        if (this.viewHeight < 2) {
            this.viewHeight = view.getHeight(); // init this.viewHeight here as the
            // view has a height by now
        }

        switch (event.getActionMasked()) {
            // Returns false, so the view's own touch handling also receives the press; the swipe
            // takes over only on MOVE.
            case MotionEvent.ACTION_DOWN: {
                downX = event.getRawX();
                downY = event.getRawY();
                if (callbacks.canStartSwipe()) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    if (hasBottomMargin) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                                view.getLayoutParams();
                        // This margin stays while the gesture runs and is removed again when the
                        // gesture ends by cancel, by release or by a drag dismissal.
                        layoutParams.setMargins(0, 0, 0, 200);
                        view.setLayoutParams(layoutParams);
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                return false;

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null)
                    return false;

                // The view animates back to rest and drops the margin when the animation ends, but
                // the tracking state is reset at once.
                view.animate()
                        .translationX(0)
                        .translationY(0)
                        .alpha(1)
                        .setDuration(animationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // View is fully visible now
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                                        view.getLayoutParams();
                                layoutParams.setMargins(0, 0, 0, 0);
                                view.setLayoutParams(layoutParams);
                            }
                        });
                velocityTracker.recycle();
                velocityTracker = null;
                deltaX = 0;
                deltaY = 0;
                downX = 0;
                downY = 0;
                swipingHorizontally = false;
                swipingVertically = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                // Total raw displacement since DOWN.
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;

                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityY);
                boolean dismiss = false;
                boolean dismissRight = false;
                boolean dismissVertical = false;
                boolean dismissUp = false;
                // A horizontal dismissal wins when both axes qualify. Otherwise a fling counts
                // when its speed lies between the raised minimum and the maximum and X speed
                // exceeds Y speed. The fling must also point the same way as the displacement, so
                // flicking back toward the start does not dismiss.
                if (Math.abs(deltaX) > viewWidth / 2 && swipingHorizontally) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && absVelocityY < absVelocityX
                        && swipingHorizontally) {
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }

                // The same rules apply on the Y axis; dismissUp is true for a positive deltaY,
                // which in screen coordinates is a downward movement.
                if (Math.abs(deltaY) > viewHeight / 2 && swipingVertically) {
                    dismissVertical = true;
                    dismissUp = deltaY > 0;
                } else if (minFlingVelocity <= absVelocityY && absVelocityY <= maxFlingVelocity
                        && absVelocityX < absVelocityY && absVelocityX < absVelocityY
                        && swipingVertically) {
                    dismissVertical = (velocityY < 0) == (deltaY < 0);
                    dismissUp = velocityTracker.getYVelocity() > 0;
                }

                // Copies for the anonymous listeners, which can only capture effectively final
                // values.
                final boolean dismissRightFinal = dismissRight;
                final boolean dismissUpFinal = dismissUp;

                // The view slides two widths off to the chosen side while fading out, and then
                // finishSwipe runs with 1 for right or 0 for left.
                if (dismiss) {
                    // dismiss
                    view.animate().translationX(
                            (dismissRight ? viewWidth : -viewWidth) * 2)
                            .alpha(0)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    finishSwipe(dismissRightFinal ? 1 : 0);
                                }
                            });
                } else if (dismissVertical) {
                    // dismiss
                    view.animate().translationY(
                            dismissUp ? 0 : -viewHeight * 2)
                            .alpha(dismissUp ? 1 : 0)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                                            view.getLayoutParams();
                                    layoutParams.setMargins(0, 0, 0, 0);
                                    view.setLayoutParams(layoutParams);
                                    // A positive deltaY gives 3: the view animates back to
                                    // translation 0 at full alpha and is dismissed without a
                                    // collapse. A negative deltaY gives 2: the view slides up two
                                    // heights, fades, and then collapses in finishSwipe.
                                    finishSwipe(dismissUpFinal ? 3 : 2);
                                }
                            });
                } else {
                    // cancel, or a tap: back to rest without the margin added on DOWN
                    view.animate()
                            .translationX(0)
                            .translationY(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                                            view.getLayoutParams();
                                    layoutParams.setMargins(0, 0, 0, 0);
                                    view.setLayoutParams(layoutParams);
                                }
                            });
                }
            }
            // Reached only from ACTION_UP with a tracker, after the chosen animation has started;
            // clearing the state here lets the next DOWN start fresh.
            velocityTracker.recycle();
            velocityTracker = null;
            deltaX = 0;
            deltaY = 0;
            downX = 0;
            downY = 0;
            swipingHorizontally = false;
            swipingVertically = false;
            break;

            // Returning true consumes the outside touch after the callback has handled it.
            case MotionEvent.ACTION_OUTSIDE:
                callbacks.onOutsideTouch();
                return true;

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    return false;
                }
                wasSwipingHorizontally = swipingHorizontally;
                wasSwipingVertically = swipingVertically;
                velocityTracker.addMovement(event);

                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // Claims a horizontal swipe once X movement exceeds the slop and Y movement stays
                // under half of it; for example, with a slop of 16, dx 30 and dy 10 qualify. The
                // parent is then kept from intercepting, and the view gets a synthetic
                // ACTION_CANCEL so its own press handling ends. This repeats on each move while
                // the condition holds.
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2 && !swipingVertically) {
                    swipingHorizontally = true;
                    swipeOffset = deltaX > 0 ? touchSlop : -touchSlop;
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (event.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                // The two conditions exclude each other, and each one needs the other flag to be
                // false, so at most one swipe direction is claimed per gesture.
                if (Math.abs(deltaY) > touchSlop && Math.abs(deltaX) < Math.abs(deltaY) / 2 && !swipingHorizontally) {
                    swipingVertically = true;
                    swipeOffset = deltaY > 0 ? touchSlop : -touchSlop;
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (event.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swipingHorizontally) {
                    this.deltaX = deltaX;
                    // Alpha falls linearly with distance: with viewWidth 491, a 491 px drag gives
                    // 1 − 491/982 = 0.5, and the view is fully transparent at 982 px.
                    view.setTranslationX(deltaX - swipeOffset);
                    view.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 1f * Math.abs(deltaX) / (viewWidth * 2))));
                    return true;
                } else if (swipingVertically) {
                    if (deltaY > 0) {
                        // When the callback allows it, a downward drag past 50 px dismisses at
                        // once with direction 3 and ends the gesture; shorter or disallowed
                        // downward drags are damped below.
                        if (deltaY > 50 && callbacks.shouldDismissOnDrag()) {
                            finishSwipe(3);
                            // The gesture ends with the dismissal: later moves and the lift are
                            // ignored, so it dismisses once.
                            velocityTracker.recycle();
                            velocityTracker = null;
                            swipingVertically = false;
                            this.deltaY = 0;
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                            layoutParams.setMargins(0, 0, 0, 0);
                            view.setLayoutParams(layoutParams);
                            view.setTranslationY(0);
                            return true;
                        }
                        // swipeOffset is added here and subtracted again below, so only 5% of
                        // downward movement reaches the view: a 40 px drag moves it 2 px. Upward
                        // drags follow the finger, less the slop offset.
                        deltaY = (float) (deltaY * 0.05 + swipeOffset);
                    }
                    this.deltaY = deltaY;
                    view.setTranslationY(deltaY - swipeOffset);
                    return true;
                } else {
                    return false;
                }
            }
        }
        // Also the result for UP, for CANCEL and for actions not handled above.
        return false;
    }

    /**
     * canStartSwipe is asked on each DOWN, and shouldDismissOnDrag on each downward move past 50
     * px. onDismiss gets the view, the token and a direction code from 0 to 3, and onOutsideTouch
     * runs on ACTION_OUTSIDE.
     */
    public interface DismissCallback {
        boolean canStartSwipe();

        boolean shouldDismissOnDrag();

        void onDismiss(View view, Object token, int direction);

        void onOutsideTouch();
    }
}
