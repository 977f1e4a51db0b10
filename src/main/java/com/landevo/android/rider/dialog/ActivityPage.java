package com.landevo.android.rider.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.landevo.android.rider.R;

/**
 * Page of the current activity (promotion). MainActivity builds it while it reads the config;
 * its only action is close, and the stored handler is never used.
 */
public class ActivityPage extends AlertDialog {

    private View close;
    private Context context;
    private Handler handler;

    public ActivityPage(Context context, Handler nhandler) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        this.handler = nhandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_page_dialog, null);
        setContentView(view);
        close = view.findViewById(R.id.close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
