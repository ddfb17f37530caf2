/*
 * Stand-in for the support library's AlertDialog and its Builder (obfuscated members kept as
 * called), built on the framework AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(final Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(final Context context) {
            this.context = context;
        }

        /** A setter whose constant was folded away; the dialog stays cancelable. */
        public Builder a() {
            return this;
        }

        /** setMessage. */
        public Builder b(final CharSequence message) {
            this.message = message;
            return this;
        }

        /** setView. */
        public Builder a(final View view) {
            this.view = view;
            return this;
        }

        /** The positive button, with the fixed text OK. */
        public Builder a(final DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** The negative button, with the fixed text Cancel. */
        public Builder b(final DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /** setOnCancelListener. */
        public Builder a(final DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** create. */
        public AlertDialog b() {
            final AlertDialog dialog = new AlertDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            // Unlike the support builder, which shows a button once it has text even with a null
            // listener, this one adds the OK or Cancel button only when a listener was given.
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
