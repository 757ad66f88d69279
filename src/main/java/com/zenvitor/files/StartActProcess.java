/*
 * Sets a result or starts an activity for a result on the wrapped context. The context must be an
 * Activity, or the casts throw ClassCastException.
 */
package com.zenvitor.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StartActProcess {

    Context mContext;

    public StartActProcess(Context mContext) {
        this.mContext = mContext;
    }

    public void setOkResult(Bundle bn) {
        ((Activity) mContext).setResult(Activity.RESULT_OK, new Intent().putExtras(bn));
    }

    public void startActForResult(Class<?> cls, Bundle bn, int requestCode) {
        ((Activity) mContext).startActivityForResult(new Intent(mContext, cls).putExtras(bn), requestCode);
    }
}
