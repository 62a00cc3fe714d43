/*
 * Dialog used as a full-screen loading overlay. Only the Activity-and-theme constructor sets the
 * loader layout; the other two constructors leave the dialog without content.
 */
package com.solvitra.truemobilehealth.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solvitra.truemobilehealth.R;

public class Loader extends Dialog {
    public Loader(Context context) {
        super(context);
    }

    public Loader(Activity activity, int theme_color) {
        super(activity, theme_color);
        setContentView(R.layout.loader_layout);
    }

    public Loader(Activity activity, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(activity, cancelable, cancelListener);
    }
}
