/*
 * Builds and shows an AppCompat alert dialog from settings collected in AppDialog.Builder. show
 * creates the dialog, picks its body (a progress layout, a plain message or a custom view), adds
 * the buttons whose text is non-empty, applies the cancel rules and listeners, and shows it.
 * Button clicks are rebound in the dialog's show listener, because the button views only exist
 * once the dialog is shown. From then on each click goes to the matching ButtonCallback and, with
 * autoDismiss, closes the dialog.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * AppCompat alert dialog built with AppDialog.Builder, with a callback per button.
 */
public class AppDialog extends AlertDialog {

    /**
     * Gets the dialog and which of its three buttons was pressed, so one callback can serve
     * several buttons.
     */
    public interface ButtonCallback {
        void onClick(AppDialog dialog, DialogButton which);
    }

    protected AppDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, content, positiveText, negativeText, neutralText;
        private View customView;
        /**
         * cancelable, cancelOnTouchOutside and autoDismiss start true, so a dialog built without
         * their setters can be cancelled by back or an outside touch and closes after any button.
         */
        private boolean wrapInScroll, cancelable = true, cancelOnTouchOutside = true, autoDismiss = true;
        private boolean progress, indeterminate;
        /**
         * Upper bound of the determinate progress bar; ignored when indeterminate.
         */
        private int max;
        private ButtonCallback onPositive, onNegative, onNeutral;
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnShowListener showListener;
        private DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder formattedContent(int contentRes, Object... args) {
            return content(context.getString(contentRes, args));
        }

        /**
         * With wrapInScroll the view is placed in a ScrollView and given pad on both sides and pad
         * / 2 on top.
         */
        public Builder customView(View view, boolean wrapInScroll) {
            this.customView = view;
            this.wrapInScroll = wrapInScroll;
            return this;
        }

        /** An empty or null text leaves the button out; the same holds for the other two. */
        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder neutralText(CharSequence text) {
            this.neutralText = text;
            return this;
        }

        public Builder positiveTextRes(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public Builder negativeTextRes(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public Builder onPositive(ButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(ButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder onNeutral(ButtonCallback callback) {
            this.onNeutral = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder cancelOnTouchOutside(boolean cancelOnTouchOutside) {
            this.cancelOnTouchOutside = cancelOnTouchOutside;
            return this;
        }

        /** With true (the default) a button click runs its callback and then dismisses. */
        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /** Shows a progress bar beside the content; max applies when not indeterminate. */
        public Builder progress(boolean indeterminate, int max) {
            this.progress = true;
            this.indeterminate = indeterminate;
            this.max = max;
            return this;
        }

        public Builder cancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder showListener(DialogInterface.OnShowListener listener) {
            this.showListener = listener;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public AppDialog show() {
            final AppDialog dialog = new AppDialog(context);
            // 24 dp in pixels for the current screen, used for all padding here; at density 2.0 it
            // is 48 px, and pad / 2 is 24 px.
            final int pad = Math.round(24 * context.getResources().getDisplayMetrics().density);
            if (title != null) {
                dialog.setTitle(title);
            }
            // A progress dialog shows content in its own TextView beside the bar, so setMessage is
            // not used for it.
            if (progress) {
                LinearLayout layout = new LinearLayout(context);
                // An indeterminate spinner sits left of the text on one row; a determinate
                // horizontal bar sits above the text.
                layout.setOrientation(indeterminate ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                layout.setPadding(pad, pad, pad, pad);
                ProgressBar bar = indeterminate ? new ProgressBar(context)
                        : new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                bar.setIndeterminate(indeterminate);
                if (!indeterminate) {
                    bar.setMax(max);
                }
                layout.addView(bar);
                TextView text = new TextView(context);
                text.setText(content);
                // The text is padded pad away from the spinner on its left, or pad / 2 below the
                // bar.
                text.setPadding(indeterminate ? pad : 0, indeterminate ? 0 : pad / 2, 0, 0);
                layout.addView(text);
                dialog.setView(layout);
            } else if (content != null) {
                dialog.setMessage(content);
            }
            // Checked after the progress layout, so a custom view set as well replaces it.
            if (customView != null) {
                if (wrapInScroll) {
                    ScrollView scroll = new ScrollView(context);
                    scroll.addView(customView);
                    dialog.setView(scroll, pad, pad / 2, pad, 0);
                } else {
                    dialog.setView(customView);
                }
            }
            // Only non-empty texts get a button, and only those get a view that bindButton can
            // find later.
            addButton(dialog, DialogInterface.BUTTON_POSITIVE, positiveText);
            addButton(dialog, DialogInterface.BUTTON_NEGATIVE, negativeText);
            addButton(dialog, DialogInterface.BUTTON_NEUTRAL, neutralText);
            dialog.setCancelable(cancelable);
            if (cancelable) {
                // Turning touch-outside on would make a non-cancelable dialog cancelable again.
                dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            }
            // The cancel listener runs for back or outside-touch cancels, not for button clicks,
            // which call dismiss.
            dialog.setOnCancelListener(cancelListener);
            dialog.setOnDismissListener(dismissListener);
            // This is the only show listener set on the dialog; the caller's showListener is
            // called from inside it after the buttons are bound, so it sees the final click
            // handling.
            dialog.setOnShowListener(d -> {
                bindButton(dialog, DialogInterface.BUTTON_POSITIVE, DialogButton.POSITIVE, onPositive);
                bindButton(dialog, DialogInterface.BUTTON_NEGATIVE, DialogButton.NEGATIVE, onNegative);
                bindButton(dialog, DialogInterface.BUTTON_NEUTRAL, DialogButton.NEUTRAL, onNeutral);
                if (showListener != null) {
                    showListener.onShow(d);
                }
            });
            // Showing builds the button views and fires the show listener above.
            dialog.show();
            return dialog;
        }

        /**
         * A null listener is enough here because bindButton later replaces the view's click
         * handling; an empty or null text adds no button at all.
         */
        private static void addButton(AppDialog dialog, int which, CharSequence text) {
            if (!TextUtils.isEmpty(text)) {
                dialog.setButton(which, text, (DialogInterface.OnClickListener) null);
            }
        }

        /** Replaces AlertDialog's own click handling, which always dismisses. */
        private void bindButton(final AppDialog dialog, int which, final DialogButton button, final ButtonCallback callback) {
            // getButton is null for a button that addButton left out, which is then skipped.
            Button view = dialog.getButton(which);
            if (view != null) {
                // A button whose callback is null still dismisses when autoDismiss is on; with it
                // off, a click never closes the dialog by itself, so the callback must dismiss
                // when needed.
                view.setOnClickListener(v -> {
                    if (callback != null) {
                        callback.onClick(dialog, button);
                    }
                    if (autoDismiss) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }
}
