/*
 * Horizontal layout, built in code, of a single-line EditText and a clear button. An internal
 * TextWatcher on the field drives the button's visibility, so every path that changes the text
 * keeps the button in step: typing, setText, or the button itself.
 */
package com.calrelix.emdm.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A text field with a delete button at its end; the button shows while there is text and clears
 * it.
 */
public class EditTextWithDelete extends LinearLayout {

    private EditText mEditText;
    private ImageView mDeleteView;

    public EditTextWithDelete(Context context) {
        this(context, null);
    }

    public EditTextWithDelete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        // A width of 0 with weight 1 lets the field take all the space the button leaves.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mDeleteView = new ImageView(context);
        mDeleteView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // Hidden at first because the field starts empty.
        mDeleteView.setVisibility(View.GONE);
        mDeleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires afterTextChanged, which hides the button again.
                mEditText.setText("");
            }
        });
        addView(mDeleteView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text hides the button, and any character shows it.
                mDeleteView.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setText(String pText) {
        mEditText.setText(pText);
        // Moves the cursor to the end of the new text; the internal watcher has already updated
        // the button.
        mEditText.setSelection(mEditText.length());
    }

    public void setHint(int pResId) {
        mEditText.setHint(pResId);
    }

    /** Adds a watcher of the inner field's text. */
    public void setTextWatcher(TextWatcher pWatcher) {
        // Adds rather than replaces: each call stacks another watcher, and the internal one stays.
        mEditText.addTextChangedListener(pWatcher);
    }
}
