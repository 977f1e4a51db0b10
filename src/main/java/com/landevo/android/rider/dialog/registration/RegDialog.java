/*
 * Lets a new rider choose a registration path. The student button dismisses the dialog and starts
 * RegisterAsStudent, the not-student button starts RegSociety and then dismisses, and the wait and
 * close buttons only dismiss. Each choice ends the dialog, and activities are started from the
 * context passed to the constructor.
 */
package com.landevo.android.rider.dialog.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.registration.RegSociety;
import com.landevo.android.rider.activity.registration.RegisterAsStudent;

public class RegDialog extends AlertDialog {
    Context context;
    View student;
    View notStudent;
    View wait;
    View close;
    Handler handler;

    public RegDialog(Context context, Handler nhandler) {
        // Uses the shared dim style, and the handler is kept alongside the context given here.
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
        View view = LayoutInflater.from(context).inflate(R.layout.reg_dialog, null);
        this.setContentView(view);// 自定义布局应该在这里添加，要在dialog.show()的前面
        student = view.findViewById(R.id.student);
        notStudent = view.findViewById(R.id.notStudent);
        wait = view.findViewById(R.id.wait);
        close = view.findViewById(R.id.close);

        student.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before starting the activity, the reverse of the not-student order;
                // the context field stays usable either way.
                dismiss();
                // 学生注册
                Intent intent = new Intent(context, RegisterAsStudent.class);
                // startActivity without FLAG_ACTIVITY_NEW_TASK needs the context to be an
                // Activity, so this dialog should be built with one.
                context.startActivity(intent);
            }
        });

        notStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 社会人士注册
                Intent intent = new Intent(context, RegSociety.class);
                context.startActivity(intent);
                dismiss();
            }
        });

        wait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wait and close both just dismiss, and no activity is started.
                dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

}
