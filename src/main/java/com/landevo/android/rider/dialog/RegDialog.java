/*
 * Shows a dimmed dialog that offers two registration paths and two ways to close it. The layout is
 * inflated in onCreate, so the views and click listeners exist only after the dialog is first
 * shown. The student view opens RegStudent and the notStudent view opens RegSociety, each started
 * from the context passed in. The wait and close views only dismiss the dialog.
 */
package com.landevo.android.rider.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.registration.RegSociety;
import com.landevo.android.rider.activity.registration.RegStudent;

public class RegDialog extends AlertDialog{

    Context context;
    Handler handler;
    View student;
    View notStudent;
    View wait;
    View close;


    public RegDialog(Context context, Handler nhandler) {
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
        // Inflating with a null parent means the root's layout parameters from the XML are not
        // applied. setContentView then places the view in the dialog window.
        View view = LayoutInflater.from(context).inflate(R.layout.reg_dialog,null);
        setContentView(view);
        student = view.findViewById(R.id.student);
        notStudent = view.findViewById(R.id.notStudent);
        wait = view.findViewById(R.id.wait);
        close = view.findViewById(R.id.close);


        student.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener dismisses before starting RegStudent, while the notStudent
                // listener starts RegSociety first. Both end with the dialog closed and the
                // activity launched from the stored context.
                RegDialog.this.dismiss();
                Intent intent = new Intent(context, RegStudent.class);
                context.startActivity(intent);
            }
        });
        notStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RegSociety.class);
                context.startActivity(intent);
                RegDialog.this.dismiss();
            }
        });

        wait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegDialog.this.dismiss();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegDialog.this.dismiss();
            }
        });

    }
}
