/*
 * Wraps an AlertDialog.Builder. The caller first sets the title, message, buttons and cancel flag,
 * then calls showAlertBox, which builds the dialog from the builder's state at that moment.
 * Setters called after showing change only the builder. The listener is read at click time, so it
 * may be set before or after showing. closeAlertBox dismisses the last dialog shown.
 */
package com.view;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class GenerateAlertBox {

    Context mContext;
    AlertDialog.Builder builder;
    AlertDialog alertDialog;
    HandleAlertBtnClick listener;

    public interface HandleAlertBtnClick {
        void handleBtnClick(int btn_id);
    }

    public GenerateAlertBox(Context mContext) {
        this.mContext = mContext;
        builder = new AlertDialog.Builder(mContext);
    }

    public void setContentMessage(String title, String message) {
        builder.setTitle(title).setMessage(message);
    }

    /** handleBtnClick(1) */
    public void setPositiveBtn(String text) {
        builder.setPositiveButton(text, (dialog, which) -> click(1));
    }

    /** handleBtnClick(0) */
    public void setNegativeBtn(String text) {
        builder.setNegativeButton(text, (dialog, which) -> click(0));
    }

    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public void setBtnClickList(HandleAlertBtnClick listener) {
        this.listener = listener;
    }

    /**
     * Without a listener, a press only closes the dialog, as AlertDialog buttons do by default.
     */
    private void click(int btn_id) {
        if (listener != null) {
            listener.handleBtnClick(btn_id);
        }
    }

    public void showAlertBox() {
        // Keeps the shown dialog so closeAlertBox can dismiss it later.
        alertDialog = builder.show();
    }

    public void closeAlertBox() {
        // Before any showAlertBox this is a no-op.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }
}
