/*
 * A dialog whose only content is an indeterminate ProgressBar, drawn with nothing visible behind
 * it. Showing it, dismissing it and making it cancellable are all left to the code that creates
 * it.
 */
package tv.tok.vp.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatDialog;
import android.widget.ProgressBar;

/**
 * Progress dialog: a spinning loader on a transparent window. It cannot be cancelled unless the
 * caller makes it so.
 */
public class LoaderDialog extends AppCompatDialog {

    public LoaderDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
