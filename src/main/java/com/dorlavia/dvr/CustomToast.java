package com.dorlavia.dvr;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's toast. One toast is kept, so its text can be changed while it shows.
 */
public class CustomToast {
    private static Toast sToast;

    /**
     * type is kept for the callers, which all pass 0 for a plain text toast; duration is the
     * toast's duration.
     */
    public static CustomToast makeText(Context context, int type, String text, int duration) {
        sToast = Toast.makeText(context, text, duration);
        return new CustomToast();
    }

    public void show() {
        sToast.show();
    }

    /** Changes the text of the toast shown, or shows a new one. */
    public static void setCustomText(Context context, int type, String text) {
        if (sToast == null) {
            sToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(text);
        }
        sToast.show();
    }
}
