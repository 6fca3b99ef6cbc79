/*
 * A popup at the bottom of the screen that holds a DatePicker with cancel and done buttons and
 * reports the chosen date as text to a DateSelectListener. The constructor inflates and wires the
 * views and can hide the day column. showAtBottom dims the activity window before showing the
 * popup, and the overridden dismiss restores full opacity, so both buttons undo the dim. On done,
 * the popup closes first and the listener then receives year-month or year-month-day text.
 */
package com.torritor.moneylocker.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.util.StringUtil;

public class DatePopupWindow extends PopupWindow implements View.OnClickListener{

    private View contentView;
    private Activity activity;
    private TextView cancelButton, completeButton;
    private DatePicker datePicker;
    private boolean hideDay;
    private DateSelectListener listener;

    public interface DateSelectListener{
        void onDateSelected(String date);
    }

    public DatePopupWindow(Activity activity, DateSelectListener listener) {
        this(activity, false, listener);
    }

    public DatePopupWindow(Activity activity, boolean hideDay, DateSelectListener listener){
        super(activity);
        this.activity = activity;
        this.listener = listener;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = layoutInflater.inflate(R.layout.date_dlg_view, null);
        cancelButton = (TextView) contentView.findViewById(R.id.cancel);
        completeButton = (TextView) contentView.findViewById(R.id.completion);
        datePicker = (DatePicker) contentView.findViewById(R.id.datePicker);
        this.hideDay = hideDay;

        if (this.hideDay) {
            //hide the day spinner
            ViewGroup dateGroup = (ViewGroup) datePicker.getChildAt(0);
            ViewGroup pickerGroup = (ViewGroup) dateGroup.getChildAt(0);
            pickerGroup.getChildAt(2).setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        super.setContentView(this.contentView);
        super.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        super.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        super.setFocusable(true);
        // Focusable, outside-touchable and a background drawable together let a touch outside the
        // popup close it; the color is a translucent dark tint.
        super.setOutsideTouchable(true);
        super.setAnimationStyle(R.style.shareAnimationStyle);
        super.setBackgroundDrawable(new ColorDrawable(0xb0000000));
    }

    public void showAtBottom(View parent) {
        WindowManager.LayoutParams params = this.activity.getWindow().getAttributes();
        // Sets the whole activity window to 70% opacity while the popup shows; dismiss sets it
        // back to 1.0.
        params.alpha = 0.7f;
        this.activity.getWindow().setAttributes(params);
        super.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        WindowManager.LayoutParams params = this.activity.getWindow().getAttributes();
        params.alpha = 1.0f;
        this.activity.getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.completion:
                dismiss();
                if (listener != null) {
                    // getMonth is zero-based, so 1 is added, and month and day are left-padded to
                    // two digits. For example, month index 2 and day 5 become 03 and 05, giving
                    // year-03-05, or year-03 when the day is hidden.
                    String date = hideDay ? (datePicker.getYear() + "-" + StringUtil.padLeft("" + (datePicker.getMonth() + 1), 2, "0")) : (datePicker.getYear() + "-" + StringUtil.padLeft("" + (datePicker.getMonth() + 1), 2, "0") + "-" + StringUtil.padLeft("" + datePicker.getDayOfMonth(), 2, "0"));
                    listener.onDateSelected(date);
                }
                break;
        }
    }
}
