/*
 * Stand-in for the obfuscated support-library name android.support.v7.app.c, which is
 * android.support.v7.app.AlertDialog (support library 28.0.0); c.a is its Builder.
 * Only the members the app calls exist here; each hands on to the real AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** Stand-in for AlertDialog.Builder. */
    public static class a {
        private final Context context;
        private int titleId;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** setTitle(int) */
        public a a(int titleId) {
            this.titleId = titleId;
            return this;
        }

        /** setView(View) */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** setMessage(CharSequence) */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener) */
        public a a(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener) */
        public a b(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        /** setOnCancelListener(listener) */
        public a a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** create() */
        public c a() {
            c dialog = new c(context);
            if (titleId != 0) {
                dialog.setTitle(titleId);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
