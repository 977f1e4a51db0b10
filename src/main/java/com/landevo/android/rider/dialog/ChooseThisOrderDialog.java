/*
 * Lets the rider accept or decline one package. show(PackageData, int) stores the package and its
 * list position, shows the dialog and fills the text views. Confirm asks
 * MainApplication.packageController to set the package to "ACCEPT" on a worker thread and reports
 * the outcome to the handler. Cancel and give-up report a decline. Each button first disables all
 * three, so repeated taps send only one message.
 */
package com.landevo.android.rider.dialog;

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
import com.landevo.android.rider.data.constant.MessageWhat;

import java.util.Locale;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ChooseThisOrderDialog extends AlertDialog{
    private Context context;
    private Handler handler;
    private boolean confirmButtonClickable = true;
    View cancel, confirm, giveUp;
    TextView info, thankFee, profit, distanceFromMerchant, distanceFromClient;
    PackageData packageData;
    /**
     * Index in the caller's list, returned under "position" in the CHOOSE_THIS_ORDER bundle so the
     * handler knows which entry was accepted.
     */
    int position;
    GifImageView indicatorView;

    public interface ClickListenerInterface {

        void doConfirm();

        void doCancel();
    }

    public ChooseThisOrderDialog(Context context, Handler nhandler){
        super(context, R.style.dialogDimEnabled);
        this.context=context;
        this.handler=nhandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Called from onCreate; the views are bound here, so the setters in show(PackageData, int)
     * need it to have run first.
     */
    public void init(){
        View view= LayoutInflater.from(context).inflate(R.layout.dialog_choose_this_order, null);
        setContentView(view);
        indicatorView = view.findViewById(R.id.indicator);
        distanceFromClient = view.findViewById(R.id.distanceFromClient);
        distanceFromMerchant = view.findViewById(R.id.distanceFromMerchant);
        info = view.findViewById(R.id.info);
        thankFee = view.findViewById(R.id.thankFee);
        profit = view.findViewById(R.id.profit);

        cancel = view.findViewById(R.id.cancel);
        giveUp = view.findViewById(R.id.giveUp);
        confirm = view.findViewById(R.id.confirm);

        // Cancel and give-up behave identically: disable the buttons, send ORDER_NOT_CHOOSING and dismiss.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableAllButtons();
                Message message = new Message();
                message.what= MessageWhat.ORDER_NOT_CHOOSING;
                handler.sendMessage(message);
                dismiss();
            }
        });
        giveUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableAllButtons();
                Message message = new Message();
                message.what= MessageWhat.ORDER_NOT_CHOOSING;
                handler.sendMessage(message);
                dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableAllButtons();
                // The indicator stays visible until the worker thread dismisses the dialog.
                indicatorView.setVisibility(View.VISIBLE);
                // The network call runs off the UI thread. A null result counts as failure
                // (FAIL_CHOOSE_THIS_ORDER). Otherwise CHOOSE_THIS_ORDER is sent with the list position.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // packageData and position are read here from fields, so they hold
                        // whatever the last show(PackageData, int) stored.
                        JSONObject result= MainApplication.packageController.setPackageState(packageData.id, "ACCEPT");
                        if(result != null){
                            Message message = new Message();
                            Bundle bundle=new Bundle();
                            bundle.putInt("position", position);
                            message.setData(bundle);
                            message.what=MessageWhat.CHOOSE_THIS_ORDER;
                            handler.sendMessage(message);
                        }
                        else{
                            Message message=new Message();
                            message.what = MessageWhat.FAIL_CHOOSE_THIS_ORDER;
                            handler.sendMessage(message);
                        }
                        dismiss();
                    }
                }).start();
            }
        });
    }

    /**
     * The order of steps matters: this.show() runs onCreate and init on first use, which binds the
     * TextViews, and setting text before it would hit null fields.
     */
    public void show(PackageData packageData, int position){
        this.packageData = packageData;
        this.position=position;
        this.show();
        // The int cast truncates distances to whole metres, so 152.9 becomes "152m"; Locale.US
        // keeps the digits ASCII.
        distanceFromMerchant.setText(String.format(Locale.US, "%dm", (int)packageData.merchantDistance));
        distanceFromClient.setText(String.format(Locale.US, "%dm", (int)packageData.destinationVO.distance));
        info.setText("来自"+packageData.shopQuantity+"位商家的"+packageData.sourceOrderQuantity+"份外卖单");
        // Concatenation prints income in Java's double form, so 8 shows as "8.0".
        profit.setText(""+packageData.income);
        // totalFee is a string parsed as a double, and the bonus is totalFee minus income; for
        // example "12.5" with income 10.0 shows "+2.5".
        thankFee.setText("奖励金再+"+(Double.valueOf(packageData.totalFee).doubleValue()-packageData.income)+"元");
    }

    /**
     * Only clickability changes; the buttons stay visible.
     */
    private void disableAllButtons(){
        cancel.setClickable(false);
        giveUp.setClickable(false);
        confirm.setClickable(false);
    }
}
