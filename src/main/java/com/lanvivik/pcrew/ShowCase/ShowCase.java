package com.lanvivik.pcrew.ShowCase;

import android.view.View;

import com.getkeepsafe.taptargetview.TapTarget;
import com.lanvivik.pcrew.R;

/**
 * The steps of the app's tutorials: each one highlights a view with its title and description.
 */
public final class ShowCase {
    private ShowCase() {
    }

    public static TapTarget newSequenceStep(View view, String title, String description, int id) {
        return TapTarget.forView(view, title, description)
                .outerCircleColor(R.color.colorPrimary)
                .targetCircleColor(R.color.white)
                .textColor(R.color.white)
                .transparentTarget(true)
                .id(id);
    }
}
