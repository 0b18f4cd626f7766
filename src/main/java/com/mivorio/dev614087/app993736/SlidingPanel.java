/*
 * A LinearLayout that keeps its visibility across instance-state save and restore, and holds a
 * fade animation plus a listener that hides the panel when an animation ends. The constructor
 * reads the panelAnimationDuration attribute and loads the fade animation. onSaveInstanceState
 * stores getVisibility() in a SavedState, and onRestoreInstanceState reapplies it after the parent
 * state has been restored.
 */
package com.mivorio.dev614087.app993736;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;
    private boolean isHidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Load attributes
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // 300 ms is the fallback when it is not set.
        animationDuration = typedArray.getInt(R.styleable.SlidingPanel_panelAnimationDuration, 300);
        // The TypedArray is recycled once the duration has been read, before the animation is
        // loaded.
        typedArray.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Carries only the visibility value, on top of the parent's saved state.
     */
    static class SavedState extends BaseSavedState {
        int visibilityState;

        SavedState(Parcelable superState) {
            super(superState);
        }

        //called by CREATOR
        private SavedState(Parcel in) {
            super(in);
            // Must be read after super(in), matching the order in writeToParcel.
            this.visibilityState = in.readInt();
        }

        //required field that makes Parcelables from a Parcel
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SlidingPanel.SavedState createFromParcel(Parcel in) {
                        return new SlidingPanel.SavedState(in);
                    }
                    @Override
                    public SlidingPanel.SavedState[] newArray(int size) {
                        return new SlidingPanel.SavedState[size];
                    }
                };


        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibilityState);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        // Stores VISIBLE, INVISIBLE or GONE as an int, so a hidden panel stays hidden after a
        // configuration change or a process restore.
        savedState.visibilityState = getVisibility();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState above. The parent's part is
        // restored first, and then the visibility is reapplied.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibilityState);
    }

    /**
     * When set on an animation, this listener makes the panel GONE once the animation finishes, so
     * the panel stops taking layout space. The start and repeat callbacks do nothing.
     */
    Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };
}
