/*
 * An AlertDialog that shows a progress bar plus a percentage and "done / total KB" text. setMax
 * and setProgress store raw values. While the dialog is started, setProgress maps progress onto a
 * 0..100 bar. Text updates are limited to one Handler message per half second, and the handler
 * callback writes them. The views are looked up in onCreate, so setMax, which touches the bar,
 * must come after the dialog has been shown.
 */
package com.torritor.moneylocker.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torritor.moneylocker.R;

import java.text.DecimalFormat;

public class ProgressDialog extends AlertDialog {
    private Context context;
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView numberText;
    private LinearLayout dataLayout;

    /**
     * Fixed bar maximum that setMax gives the ProgressBar; progress is shown on the bar as a whole
     * percentage of max.
     */
    private final int scale = 100;
    private long max = 0L;
    private long progress = 0L;
    private DecimalFormat percentFormat;
    private boolean started = false;
    private Handler handler;
    private long lastUpdateTime = 0;


    public ProgressDialog(Context context) {
        super(context);
        this.context = context;
        this.percentFormat = new DecimalFormat("0.00");
        // Text changes go through this handler, which runs on the looper of the thread that built
        // the dialog.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // progress / max is long division, so it is 0 below max and 1 up to just under 2 *
                // max. For example, 1500 of 1000 still passes and shows 150.00 %, while 2000 of
                // 1000 hides the row.
                if ((max > 0) && ((progress / max) <= 1)) {
                    if (dataLayout.getVisibility() != View.VISIBLE) {
                        dataLayout.setVisibility(View.VISIBLE);
                    }
                    // For example, 256 of 1024 shows 25.00 % and 256 / 1024 KB.
                    percentText.setText(percentFormat.format(progress * 100.0 / max) + " %");
                    numberText.setText(progress + " / " + max + " KB");
                } else {
                    dataLayout.setVisibility(View.GONE);
                }
                return true;
            }
        });
    }

    private void throttleUpdate() {
        // Calls less than 500 ms after the last sent update are dropped, so the newest values
        // appear only when a later call passes the gap.
        if (System.currentTimeMillis() - lastUpdateTime > 500) {
            handler.sendEmptyMessage(0);
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    public long getMax() {
        return this.max;
    }

    public void setMax(long max) {
        this.max = max;
        this.progressBar.setMax(scale);
        throttleUpdate();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        if (this.started) {
            // For example, 256 of 1024 sets the bar to 25. max must be above 0 before progress
            // arrives while started, since long division by 0 throws ArithmeticException.
            this.progressBar.setProgress(((int) (scale * this.progress / this.max)));
            throttleUpdate();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.view_progress);
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        // Window is 50 px narrower than the screen, with wrap_content height.
        getWindow().setLayout(dm.widthPixels - 50, WindowManager.LayoutParams.WRAP_CONTENT);
        this.progressBar = ((ProgressBar) findViewById(R.id.progress_pb));
        this.percentText = ((TextView) findViewById(R.id.progressPercent_tv));
        this.numberText = ((TextView) findViewById(R.id.progressNumber_tv));
        this.dataLayout = ((LinearLayout) findViewById(R.id.progressData_ll));
        // The text row stays hidden until a handler message arrives with a positive max.
        this.dataLayout.setVisibility(View.GONE);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // setProgress moves the bar only between onStart and onStop; values set outside that
        // window are kept but drawn only by a later call.
        this.started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.started = false;
    }
}
