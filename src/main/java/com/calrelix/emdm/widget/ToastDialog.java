/*
 * A Dialog whose layout its Builder builds in code. The builder collects the title, message,
 * button texts and listeners. create() assembles a padded vertical layout with the title, the
 * message and a row of equally wide buttons. The dialog itself adds no behavior: buttons only call
 * their listeners, so closing it after a click is up to them.
 */
package com.calrelix.emdm.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A small prompt dialog: title, message and one or two buttons (positive = android.R.id.button1,
 * negative = android.R.id.button2).
 */
public class ToastDialog extends Dialog {

    public ToastDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private Context mContext;
        private boolean mCancelable;
        /**
         * 2 or more shows both the negative and the positive button; anything less shows only the
         * positive one.
         */
        private int mButtonCount;
        private String mTitle;
        private String mMessage;
        /**
         * A text id must be set for each button that shows: 0 is not a string resource, so
         * create() would throw when setting the button text.
         */
        private int mPositiveTextId;
        private int mNegativeTextId;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNegativeListener;

        /**
         * @param pCancelable  whether back / an outside touch closes the dialog
         * @param pButtonCount 1 shows only the positive button, 2 both
         */
        public Builder(Context pContext, boolean pCancelable, int pButtonCount) {
            mContext = pContext;
            mCancelable = pCancelable;
            mButtonCount = pButtonCount;
        }

        public Builder setTitle(String pTitle) {
            mTitle = pTitle;
            return this;
        }

        public Builder setMessage(String pMessage) {
            mMessage = pMessage;
            return this;
        }

        public Builder setPositiveButton(int pTextId, DialogInterface.OnClickListener pListener) {
            mPositiveTextId = pTextId;
            mPositiveListener = pListener;
            return this;
        }

        public Builder setNegativeButton(int pTextId, DialogInterface.OnClickListener pListener) {
            mNegativeTextId = pTextId;
            mNegativeListener = pListener;
            return this;
        }

        public ToastDialog create() {
            final ToastDialog dialog = new ToastDialog(mContext);
            // Must come before setContentView, since the window accepts feature requests only
            // before content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(mCancelable);

            // 16 dp in pixels, with the fraction truncated: a density of 2.0 gives 32 px, and 1.33
            // gives 21.
            int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
            LinearLayout root = new LinearLayout(mContext);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad, pad, pad);

            TextView title = new TextView(mContext);
            title.setText(mTitle);
            title.setTextSize(18);
            title.setGravity(Gravity.CENTER);
            root.addView(title);

            TextView message = new TextView(mContext);
            message.setText(mMessage);
            // Vertical padding only, separating the message from the title and the buttons.
            message.setPadding(0, pad, 0, pad);
            root.addView(message);

            LinearLayout buttons = new LinearLayout(mContext);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // The negative button is added first, so it sits to the left of the positive one.
            if (mButtonCount >= 2) {
                buttons.addView(makeButton(dialog, android.R.id.button2, mNegativeTextId, mNegativeListener,
                        DialogInterface.BUTTON_NEGATIVE));
            }
            buttons.addView(makeButton(dialog, android.R.id.button1, mPositiveTextId, mPositiveListener,
                    DialogInterface.BUTTON_POSITIVE));
            root.addView(buttons);

            // Full width, with the height wrapping the content.
            dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;
        }

        private Button makeButton(final ToastDialog pDialog, int pId, int pTextId,
                                  final DialogInterface.OnClickListener pListener, final int pWhich) {
            Button button = new Button(mContext);
            button.setId(pId);
            button.setText(pTextId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. The dialog stays
                    // open unless the listener dismisses it, and a null listener throws on the
                    // click.
                    pListener.onClick(pDialog, pWhich);
                }
            });
            // Zero width with weight 1 splits the row evenly between the buttons.
            button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return button;
        }
    }
}
