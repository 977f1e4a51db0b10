/*
 * Asks the rider to accept a single order package. show(packageData, position) stores the package
 * and its list position, shows the dialog and fills in distances, counts and income. Cancel and
 * give-up both send message 19 and close. Confirm calls packageController.setPackageState(id,
 * "ACCEPT") on a background thread, then sends message 12 carrying the position if the result is
 * non-null, or 13 otherwise, and dismisses. Every button disables all three on its first click, so
 * a second tap cannot send another message.
 */
package com.landevo.android.rider.dialog.order;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.PackageData;

import java.util.Locale;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ChooseThisOrderDialog extends AlertDialog {
    private Context context;
    View cancel;
    View giveUp;
    View confirm;

    GifImageView indicatorView;
    private boolean confirmButtonClickable = true;
    TextView distanceFromClient;
    TextView distanceFromMerchant;
    TextView info;
    TextView thankFee;
    TextView profit;
    private Handler handler;

    PackageData packageData;
    /**
     * The package's index in the caller's list, handed back in message 12's bundle under
     * "position".
     */
    int position;

    public ChooseThisOrderDialog(Context context, Handler nhandler) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        this.handler = nhandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    // 初始化界面控件
    public void init() {
        // Views are looked up once, in onCreate, so they are null until the dialog has first been
        // shown.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_choose_this_order, null);
        this.setContentView(view);// 自定义布局应该在这里添加，要在dialog.show()的前面
        indicatorView = view.findViewById(R.id.indicator);

        distanceFromClient = view.findViewById(R.id.distanceFromClient);
        distanceFromMerchant = view.findViewById(R.id.distanceFromMerchant);
        info = view.findViewById(R.id.info);
        thankFee = view.findViewById(R.id.thankFee);
        profit = view.findViewById(R.id.profit);
        cancel = view.findViewById(R.id.cancel);
        giveUp = view.findViewById(R.id.giveUp);
        confirm = view.findViewById(R.id.confirm);

        // Cancel and give-up behave identically: both send message 19 and close the dialog.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableAllButtons();
                Message msg = new Message();
                msg.what = 19;
                handler.sendMessage(msg);
                ChooseThisOrderDialog.this.dismiss();
            }
        });

        giveUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableAllButtons();
                Message msg = new Message();
                msg.what = 19;
                handler.sendMessage(msg);
                ChooseThisOrderDialog.this.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling first stops repeated taps from starting several accept requests.
                disableAllButtons();
                indicatorView.setVisibility(View.VISIBLE);
                // The accept call runs off the UI thread, and its result travels back only through
                // the handler messages.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject setPackageStateResultObject = MainApplication.packageController.setPackageState(packageData.id, "ACCEPT");
                        // Any non-null JSON counts as accepted, since its content is not
                        // inspected; a null result sends message 13.
                        if (setPackageStateResultObject != null) {
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putInt("position", position);
                            msg.setData(data);
                            msg.what = 12;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = 13;
                            handler.sendMessage(msg);
                        }
                        ChooseThisOrderDialog.this.dismiss();
                    }
                }).start();
            }
        });
    }

    public void show(PackageData packageData, int position) {
        this.packageData = packageData;
        this.position = position;
        // Shown first so that onCreate has looked up the TextViews; setting text before the first
        // show would find them null.
        this.show();
        // Distances are cut to whole meters, e.g. 152.9 becomes "152m", and Locale.US keeps the
        // digits ASCII.
        distanceFromMerchant.setText(String.format(Locale.US, "%dm", (int)packageData.merchantDistance));
        distanceFromClient.setText(String.format(Locale.US, "%dm", (int)packageData.destinationVO.distance));
        // Reads "from N merchants, M takeaway orders", using the package's shop and order
        // quantities.
        info.setText("来自" + packageData.shopQuantity + "位商家的" + packageData.sourceOrderQuantity + "份外卖单");
        profit.setText(packageData.income + "");
        // The bonus is totalFee parsed as a number minus income, e.g. "12.5" minus 10.0 shows
        // "奖励金再+2.5元"; text that is not numeric throws NumberFormatException.
        thankFee.setText("奖励金再+" + (Double.valueOf(packageData.totalFee) - packageData.income) + "元");
    }

    private void disableAllButtons() {
        cancel.setClickable(false);
        giveUp.setClickable(false);
        confirm.setClickable(false);
    }

    public interface ClickListenerInterface {
        void doCancel();

        void doConfirm();

    }
}
