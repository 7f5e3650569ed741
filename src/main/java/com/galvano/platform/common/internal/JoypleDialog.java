/*
 * Dialog built only through its Builder, which inflates the joyple_dialog layout and fills the
 * title, contents and buttons from the collected settings. Empty texts hide their views. The
 * positive button is always shown, and the negative one only after setNegativeButton. Each button
 * calls its listener with the matching DialogInterface constant, then dismisses the dialog only
 * when it is cancelable, the same flag that controls cancelling with the back key.
 */
package com.galvano.platform.common.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galvano.platform.common.JR;

/**
 * The SDK's popup: title, main and sub content, and up to two buttons. A button closes a cancelable
 * popup; a popup that is not cancelable is closed only by its listeners.
 */
public class JoypleDialog extends Dialog {

    /**
     * Private, so the Builder's create is the only way to get an instance.
     */
    private JoypleDialog(Activity activity) {
        super(activity);
    }

    public static class Builder {
        private final Activity mActivity;
        private String mTitle;
        /**
         * Integer rather than int, so null means the layout's own colour is kept.
         */
        private Integer mTitleColor;
        private String mMainContent;
        private Integer mMainContentColor;
        private String mSubContent;
        /**
         * Defaults to true, so buttons dismiss and back cancels unless setCancelable(false) is
         * called.
         */
        private boolean mCancelable = true;
        private String mPositiveLabel;
        private DialogInterface.OnClickListener mPositiveListener;
        private String mNegativeLabel;
        private DialogInterface.OnClickListener mNegativeListener;
        /**
         * A separate flag is needed because a null label and a null listener are valid: they still
         * show a Cancel button that has no action.
         */
        private boolean mHasNegative;
        private boolean mNegativeLight;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        /**
         * color is a colour value passed to setTextColor, not a resource id.
         */
        public Builder setTitle(int color, String title) {
            mTitleColor = color;
            return setTitle(title);
        }

        public Builder setMainContent(String content) {
            mMainContent = content;
            return this;
        }

        public Builder setMainContent(int color, String content) {
            mMainContentColor = color;
            return setMainContent(content);
        }

        public Builder setSubContent(String content) {
            mSubContent = content;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /** A null label shows the system's "OK". */
        public Builder setPositiveButton(String label, DialogInterface.OnClickListener listener) {
            mPositiveLabel = label;
            mPositiveListener = listener;
            return this;
        }

        /** A null label shows the system's "Cancel". */
        public Builder setNegativeButton(String label, DialogInterface.OnClickListener listener) {
            // Calling this at all makes the button visible, even when both arguments are null.
            mHasNegative = true;
            mNegativeLabel = label;
            mNegativeListener = listener;
            return this;
        }

        /**
         * Takes effect only if setNegativeButton is also called; otherwise the button is hidden
         * and the background is never set.
         */
        public Builder setNegativeButtonBackGroundToLight() {
            mNegativeLight = true;
            return this;
        }

        public JoypleDialog create() {
            final JoypleDialog dialog = new JoypleDialog(mActivity);
            // Must come before setContentView, since Android rejects requestWindowFeature once
            // content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(JR.layout("joyple_dialog"));
            // Applied to the dialog here, and the same value is passed to each button below as its
            // dismiss flag.
            dialog.setCancelable(mCancelable);

            setText(dialog, "joyple_dialog_title", mTitle, mTitleColor);
            setText(dialog, "joyple_dialog_main_content", mMainContent, mMainContentColor);
            // Sub content has no colour option, so null keeps the layout's colour.
            setText(dialog, "joyple_dialog_sub_content", mSubContent, null);

            setButton(dialog, "joyple_dialog_positive_btn",
                    mPositiveLabel != null ? mPositiveLabel : mActivity.getString(android.R.string.ok),
                    mPositiveListener, DialogInterface.BUTTON_POSITIVE, mCancelable);
            // Looked up outside the branch because both cases need the view: it is styled when
            // present and hidden otherwise.
            TextView negative = (TextView) dialog.findViewById(JR.id("joyple_dialog_negative_btn"));
            if (mHasNegative) {
                setButton(dialog, "joyple_dialog_negative_btn",
                        mNegativeLabel != null ? mNegativeLabel : mActivity.getString(android.R.string.cancel),
                        mNegativeListener, DialogInterface.BUTTON_NEGATIVE, mCancelable);
                if (mNegativeLight) {
                    negative.setBackgroundResource(JR.drawable("joyple_dialog_light_btn"));
                }
            } else {
                negative.setVisibility(View.GONE);
            }
            return dialog;
        }

        private static void setText(JoypleDialog dialog, String id, String text, Integer color) {
            // Precondition: joyple_dialog must contain every id passed here, because the view is
            // used without a null check.
            TextView view = (TextView) dialog.findViewById(JR.id(id));
            // null and "" both hide the view with GONE, so an unset title takes no space.
            if (text == null || text.isEmpty()) {
                view.setVisibility(View.GONE);
                return;
            }
            view.setText(text);
            if (color != null) {
                view.setTextColor(color);
            }
        }

        private static void setButton(final JoypleDialog dialog, String id, String label,
                                      final DialogInterface.OnClickListener listener, final int which,
                                      final boolean dismiss) {
            TextView button = (TextView) dialog.findViewById(JR.id(id));
            button.setText(label);
            // Replaces any earlier click listener on the view; the listener receives this dialog
            // and either BUTTON_POSITIVE or BUTTON_NEGATIVE.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs first and the dismiss second, so the listener can still
                    // use the dialog before it closes.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                    if (dismiss) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
