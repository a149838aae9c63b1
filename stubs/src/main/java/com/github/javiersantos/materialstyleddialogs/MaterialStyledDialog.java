/*
 * Stand-in for MaterialStyledDialogs (not served): its Builder hands on to the served
 * material-dialogs 0.9.6.0. The header's colour becomes the title's colour; dialogs appear
 * without animation.
 */
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;

public class MaterialStyledDialog {
    private MaterialStyledDialog() {
    }

    public static class Builder {
        private final MaterialDialog.Builder builder;

        public Builder(Context context) {
            builder = new MaterialDialog.Builder(context);
        }

        /**
         * This is ignored here; in MaterialStyledDialogs the style chooses whether the header
         * shows an icon or the title.
         */
        public Builder setStyle(Style style) {
            return this;
        }

        public Builder withDialogAnimation(Boolean animate) {
            return this;
        }

        public Builder setHeaderColor(int colorRes) {
            builder.titleColorRes(colorRes);
            return this;
        }

        public Builder setTitle(String title) {
            builder.title(title);
            return this;
        }

        public Builder setDescription(String description) {
            builder.content(description);
            return this;
        }

        public Builder setCustomView(View view) {
            builder.customView(view, false);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            builder.cancelable(cancelable);
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            builder.autoDismiss(autoDismiss);
            return this;
        }

        public Builder setPositiveText(String text) {
            builder.positiveText(text);
            return this;
        }

        public Builder setNegativeText(String text) {
            builder.negativeText(text);
            return this;
        }

        public Builder setNeutralText(String text) {
            builder.neutralText(text);
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            builder.onPositive(callback);
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback callback) {
            builder.onNegative(callback);
            return this;
        }

        public Builder onNeutral(MaterialDialog.SingleButtonCallback callback) {
            builder.onNeutral(callback);
            return this;
        }

        /**
         * This returns the material-dialogs dialog, where MaterialStyledDialogs returns its own
         * MaterialStyledDialog.
         */
        public MaterialDialog show() {
            return builder.show();
        }
    }
}
