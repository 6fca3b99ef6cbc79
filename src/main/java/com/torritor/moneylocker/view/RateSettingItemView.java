/*
 * A row with an icon, a label and a rate that the minus and plus buttons step by 0.01. onClick
 * reads the current value through getRate and changes it with DecimalUtil. It raises a toast
 * naming the [min~max] range when the result falls outside it, then writes the value back with two
 * decimals. Keyboard input is turned off, so the value changes only through the buttons and the
 * setRate setters. The bounds default to 0 and 2 and can be set as numbers or as text.
 */
package com.torritor.moneylocker.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.util.DecimalUtil;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.util.ToastUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class RateSettingItemView extends LinearLayout implements View.OnClickListener {
    private ImageView icon;
    private TextView explain;
    private ImageView subtractButton;
    private ImageView plusButton;
    private EditText rateEdit;
    private double min = 0;
    private double max = 2;
    /**
     * Two fixed decimals with at least one integer digit: 0.5 becomes 0.50 and 1.234 becomes 1.23.
     */
    private DecimalFormat rateFormat = new DecimalFormat("######0.00");
    private Context context;
    private NumberFormat numberFormat;

    public RateSettingItemView(Context context) {
        this(context, null, 0);
    }

    public RateSettingItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RateSettingItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.rate_setting_item, this);

        icon = (ImageView) findViewById(R.id.icon);
        explain = (TextView) findViewById(R.id.explain);
        subtractButton = (ImageView) findViewById(R.id.subtract);
        plusButton = (ImageView) findViewById(R.id.plus);
        rateEdit = (EditText) findViewById(R.id.rate);
        // TYPE_NULL stops the soft keyboard from editing the field.
        rateEdit.setInputType(InputType.TYPE_NULL);

        subtractButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        numberFormat = NumberFormat.getNumberInstance();
        // 设置小数位数，控制保留小数点后2位
        numberFormat.setMaximumFractionDigits(2);

        rateEdit.addTextChangedListener(new TextWatcher() {
            private String preText;
            private String nowText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                preText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                nowText = s.toString();
                if (StringUtil.isNotBlank(nowText) && (nowText.length() >= preText.length())) {
                    if (nowText.length() > 2 || !nowText.startsWith("0")){
                        try {
                            Double.parseDouble(nowText);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private void showRangeError() {
        // Doubles print in Java's default form, so the defaults show as [0.0~2.0].
        ToastUtil.showToast(context, "费率设置区间 [" + min + "~" + max + "]");
    }

    public String getRate() {
        // A blank field is filled with 0, so a click on an empty field starts from 0 instead of
        // failing to parse.
        if (StringUtil.isBlank(rateEdit.getText().toString().trim())) {
            rateEdit.setText("0");
        }
        return rateEdit.getText().toString().trim();
    }

    @Override
    public void onClick(View view) {
        double curr = 0.0f;
        try {
            // Text that does not parse ends the click with no change.
            curr = Double.parseDouble(getRate());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }

        switch (view.getId()) {
            case R.id.subtract:
                // Steps by 0.01 through DecimalUtil rather than with plain double arithmetic.
                curr = DecimalUtil.subtract2(curr, 0.01d);
                break;
            case R.id.plus:
                curr = DecimalUtil.add2(curr, 0.01d);
                break;
            default:
                break;
        }

        // Only a warning: the value is written either way. At 2.00 with max 2, plus gives 2.01,
        // shows the toast and displays 2.01.
        if ((curr < min) || curr > max) {
            showRangeError();
        }

        rateEdit.setText(rateFormat.format(curr));
        // Replacing the text can move the cursor, so a focused field gets it put back after the
        // last digit.
        if (rateEdit.isFocused()) {
            rateEdit.setSelection(rateEdit.getText().toString().length());
        }
    }

    public void setExplain(String explain) {
        this.explain.setText(explain);
    }

    public void setIcon(int resId) {
        this.icon.setImageResource(resId);
    }

    public void setMax(double max) {
        this.max = max;
    }

    /**
     * Text that does not parse keeps the previous bound and only prints the exception.
     */
    public void setMax(String max) {
        try {
            this.max = Double.parseDouble(max);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void setMin(double min) {
        this.min = min;
    }

    /**
     * Same as setMax(String): text that does not parse leaves the old minimum in place.
     */
    public void setMin(String min) {
        try {
            this.min = Double.parseDouble(min);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formatted like button results, so 0.6 shows as 0.60.
     */
    public void setRate(double rate) {
        this.rateEdit.setText(rateFormat.format(rate));
    }

    /**
     * Shown exactly as given, without formatting or a range check.
     */
    public void setRate(String rate) {
        this.rateEdit.setText(rate);
    }
}
