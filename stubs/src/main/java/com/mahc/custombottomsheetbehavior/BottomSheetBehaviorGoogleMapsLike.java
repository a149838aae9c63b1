/*
 * Stand-in for CustomBottomSheetBehavior (not served): hands on to the design library's
 * BottomSheetBehavior, whose final setState keeps the design library's state numbers. The anchor
 * point becomes the sheet's peek height, and any number of callbacks hear its changes.
 */
package com.mahc.custombottomsheetbehavior;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no state of its own between collapsed and expanded, so callbacks hear only the design
 * library's state numbers and never an anchor-point state.
 */
public class BottomSheetBehaviorGoogleMapsLike<V extends View> extends BottomSheetBehavior<V> {

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(@NonNull View bottomSheet, int newState);

        public abstract void onSlide(@NonNull View bottomSheet, float slideOffset);
    }

    private final List<BottomSheetCallback> callbacks = new ArrayList<>();

    public BottomSheetBehaviorGoogleMapsLike() {
    }

    public BottomSheetBehaviorGoogleMapsLike(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehaviorGoogleMapsLike<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)
                || !(((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof BottomSheetBehaviorGoogleMapsLike)) {
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehaviorGoogleMapsLike");
        }
        return (BottomSheetBehaviorGoogleMapsLike<V>) ((CoordinatorLayout.LayoutParams) params).getBehavior();
    }

    public void setAnchorPoint(int height) {
        setPeekHeight(height);
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        callbacks.add(callback);
        setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View sheet, int state) {
                for (BottomSheetCallback c : callbacks) c.onStateChanged(sheet, state);
            }

            @Override
            public void onSlide(@NonNull View sheet, float offset) {
                for (BottomSheetCallback c : callbacks) c.onSlide(sheet, offset);
            }
        });
    }
}
