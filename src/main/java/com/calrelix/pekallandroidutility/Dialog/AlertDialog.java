package com.calrelix.pekallandroidutility.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calrelix.pekallandroidutility.R;

/**
 * Plain dialog with a title, a message and cancel/confirm buttons that report to a listener.
 */
public class AlertDialog extends Dialog {

    public enum DialogType {
        TYPE_CONFIRM
    }

    public interface AlertDialogListener {
        void confirmListener();

        void cancelListener();
    }

    private final TextView mTitle;
    private final TextView mMessage;
    private final Button mCancelBtn;
    private final Button mConfirmBtn;
    private AlertDialogListener mListener;

    public AlertDialog(Context pContext, DialogType pType) {
        super(pContext);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alertdialog_confirm);
        mTitle = (TextView) findViewById(R.id.title);
        mMessage = (TextView) findViewById(R.id.message);
        mCancelBtn = (Button) findViewById(R.id.cancel_btn);
        mConfirmBtn = (Button) findViewById(R.id.confirm_btn);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.cancelListener();
                }
            }
        });
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.confirmListener();
                }
            }
        });
    }

    public void setTitle(String pTitle) {
        mTitle.setText(pTitle);
    }

    public void setMessage(String pMessage) {
        mMessage.setText(pMessage);
    }

    public void setCancelConfirmText(String pCancel, String pConfirm) {
        mCancelBtn.setText(pCancel);
        mConfirmBtn.setText(pConfirm);
    }

    public void setCallBack(AlertDialogListener pListener) {
        mListener = pListener;
    }
}
