/*
 * Wraps a Dialog holding an inflated layout with a title, a scrollable message and up to three
 * buttons, each filled by its setter before display. Setters store their text in a field as well
 * as in the view. showDelayed, which show calls, sets the content, shows the dialog, sizes it to
 * 90% of AppConfig.screenWidth and hides the message and buttons whose stored text is blank. A
 * positive delay also schedules an automatic dismiss on a Handler, and a pending one is cancelled
 * at the next show. The context must be an Activity, since the layout comes from its inflater.
 */
package com.torritor.moneylocker.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.util.StringUtil;

public class MessageDialog {
    private Context context;
    private View dialogView;
    private TextView titleView, messageView, negativeButton, positiveButton, okButton;
    /**
     * Texts that updateButtonVisibility tests, rather than reading the views' own text.
     */
    private String negativeText, positiveText, messageText, titleText, okText;

    private Dialog dialog;
    private Handler handler;
    /**
     * Created on the first delayed show and then reused, so removeCallbacks in showDelayed can
     * find and cancel it.
     */
    private Runnable dismissTask;

    public MessageDialog(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        // The cast requires an Activity context; any other Context throws ClassCastException here.
        dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.view_dialog, null);
        titleView = (TextView) dialogView.findViewById(R.id.tv_title);
        messageView = (TextView) dialogView.findViewById(R.id.dialogMessage_tv);
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        negativeButton = (TextView) dialogView.findViewById(R.id.dialog_negative_btn);
        positiveButton = (TextView) dialogView.findViewById(R.id.dialog_positive_btn);
        okButton = (TextView) dialogView.findViewById(R.id.dialog_ok_btn);
        dialog = new Dialog(context, R.style.CustomDialog);
    }

    /**
     * Views with blank text are hidden and the others shown, so text set after one show on the
     * same instance appears at the next show.
     */
    private void updateButtonVisibility() {
        messageView.setVisibility(StringUtil.isBlank(messageText) ? View.GONE : View.VISIBLE);
        negativeButton.setVisibility(StringUtil.isBlank(negativeText) ? View.GONE : View.VISIBLE);
        positiveButton.setVisibility(StringUtil.isBlank(positiveText) ? View.GONE : View.VISIBLE);
        okButton.setVisibility(StringUtil.isBlank(okText) ? View.GONE : View.VISIBLE);
    }

    public void show() {
        showDelayed(0);
    }

    public void showDelayed(final long delay) {
        // Cancels an automatic dismiss left from an earlier delayed show, so it cannot close this
        // new display early.
        if (handler != null) handler.removeCallbacks(dismissTask);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Width is set after show, once the window has its attributes; a screen width of 1080
        // gives 972 px.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (AppConfig.screenWidth * 0.90);
        window.setAttributes(params);

        updateButtonVisibility();
        // A delay of 0, as show passes, keeps the dialog open until dismissed. With 2000, the
        // Handler bound to the calling thread's looper closes it after two seconds.
        if (delay > 0) {
            if (handler == null) {
                handler = new Handler();
            }
            if (dismissTask == null) {
                dismissTask = new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.this.dismiss();
                    }
                };
            }
            handler.postDelayed(dismissTask, delay);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void setMessage(String message) {
        setMessage(message, 0, false, 0);
    }

    /**
     * textSize 0 and gravity 0 keep the current values. With isHtml, the text goes through
     * Html.fromHtml so that its tags render as styling.
     */
    public void setMessage(String message, float textSize, boolean isHtml, int gravity) {
        this.messageText = message;
        if (textSize != 0.0F) this.messageView.setTextSize(textSize);
        if (isHtml) {
            this.messageView.setText(Html.fromHtml(this.messageText));
        } else {
            this.messageView.setText(this.messageText);
        }
        if (gravity != 0) this.messageView.setGravity(gravity);
    }

    public void setPositiveButton(String msg, int textColor, int bgColor, View.OnClickListener listener) {
        this.positiveText = msg;
        positiveButton.setText(this.positiveText);
        positiveButton.setOnClickListener(listener);
        // A color of 0 leaves the layout's color in place, so 0 cannot be applied through these
        // parameters.
        if (textColor != 0) positiveButton.setTextColor(textColor);
        if (bgColor != 0) positiveButton.setBackgroundColor(bgColor);
    }

    public void setPositiveButton(String msg, View.OnClickListener listener) {
        setPositiveButton(msg, 0, 0, listener);
    }

    /**
     * Changes only the positive button's text, e.g. while paging through several messages.
     */
    public void setPositiveButtonText(String msg) {
        this.positiveText = msg;
        positiveButton.setText(this.positiveText);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Changes only the displayed text, not messageText, so at the next show the message's
     * visibility still follows the last setMessage.
     */
    public void setMessage2(String message) {
        messageView.setText(message);
    }

    public void setNegativeButton(String msg, int textColor, int bgColor, View.OnClickListener listener) {
        this.negativeText = msg;
        negativeButton.setText(this.negativeText);
        negativeButton.setOnClickListener(listener);
        if (textColor != 0) negativeButton.setTextColor(textColor);
        if (bgColor != 0) negativeButton.setBackgroundColor(bgColor);
    }

    public void setNegativeButton(String msg, View.OnClickListener listener) {
        setNegativeButton(msg, 0, 0, listener);
    }

    public void setTitle(String title) {
        // The title is made visible here, and updateButtonVisibility never touches it, so it stays
        // shown even for blank text.
        this.titleView.setVisibility(View.VISIBLE);
        this.titleView.setText(title);
        this.titleText = title;
    }

    /**
     * Has no color overload; like the other buttons, it is shown only when its stored text is not
     * blank at show time.
     */
    public void setOkButton(String msg, View.OnClickListener listener) {
        this.okText = msg;
        okButton.setText(this.okText);
        okButton.setOnClickListener(listener);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
