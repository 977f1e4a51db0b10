/*
 * Shows auto-received orders in a full-screen list and keeps that list trimmed while it is
 * visible. addData parses a JSON order into an AutoReceiveOrderData, appends it and shows the
 * dialog if it is hidden. show() sizes the window and starts the pruning thread, and the adapter
 * built in init renders the orders. Once the adapter exists, addData and the pruning loop both
 * change the list under the adapter's monitor. Every message goes out through the caller's
 * handler, which receives AUTO_RECEIVER_DIALOG_DISMISS_INDICATOR after each pruning pass.
 */
package com.landevo.android.rider.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.adapter.autoreceive.AutoReceiveOrderDialogListAdpater;
import com.landevo.android.rider.data.AutoReceiveOrderData;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.tool.ToolBox;

import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Full-screen dialog of auto-received orders. While it shows, one loop removes expired orders once
 * a second and then sends the handler AUTO_RECEIVER_DIALOG_DISMISS_INDICATOR.
 */
public class AutoReceiveOrderDialog extends AlertDialog {
    /**
     * Static with a single permit, so every instance of this dialog shares it; the pruning loop
     * acquires it before each pass.
     */
    static public final Semaphore semaphore = new Semaphore(1);
    GifImageView indicatorView;

    Context context;
    Handler handler;

    View close;
    ListView orderList;
    AutoReceiveOrderDialogListAdpater autoReceiveOrderDialogListAdpater;
    /**
     * Handed to the adapter in init, then reassigned from the adapter's getData on every pruning
     * pass, so addData and getCount act on whichever list was taken last.
     */
    LinkedList<AutoReceiveOrderData> autoReceiveOrderData = new LinkedList<>();
    /**
     * The pruning loop; show() starts one only when none runs, and it ends once the dialog is gone.
     */
    Thread pruning;

    /**
     * Cancelable, so a back press dismisses the dialog, and the pruning loop then ends at its next
     * isShowing check.
     */
    public AutoReceiveOrderDialog(Context context, Handler nhandler) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        handler = nhandler;
        this.setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Runs from onCreate, which happens on the first show; until then the adapter and indicator
     * are null, and the null checks in the other methods allow for that.
     */
    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.auto_receive_order_dialog, null);
        setContentView(view);
        indicatorView = view.findViewById(R.id.indicator);
        close = view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        orderList = view.findViewById(R.id.orderList);
        autoReceiveOrderDialogListAdpater = new AutoReceiveOrderDialogListAdpater(context, autoReceiveOrderData, handler);
        orderList.setAdapter(autoReceiveOrderDialogListAdpater);
    }

    /**
     * Does nothing before the first show, because the view is bound only in init.
     */
    public void displayIndicator(){
        if(indicatorView != null){
            indicatorView.setVisibility(View.VISIBLE);
        }
    }

    public void dismissIndicator(){
        if(indicatorView != null){
            indicatorView.setVisibility(View.GONE);
        }
    }

    public void setClickable(boolean clickable) {
        if (autoReceiveOrderDialogListAdpater != null) {
            autoReceiveOrderDialogListAdpater.setClickable(clickable);
        }
    }

    /**
     * Dismisses when no orders remain but still notifies the adapter, so an emptied list is
     * redrawn as well.
     */
    public void notifyDataSetChanged() {
        if (autoReceiveOrderData.size() ==0){
            dismiss();
        }
        if (autoReceiveOrderDialogListAdpater != null) {
            autoReceiveOrderDialogListAdpater.notifyDataSetChanged();
        }
    }

    @Override
    public void show() {
        // Window attributes are changed after super.show(), so the dialog is anchored at the
        // bottom, fills the screen and has no decor padding.
        super.show();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(layoutParams);
        // A loop from an earlier show can still be alive if the dialog was hidden and shown again
        // within one sleep; that loop is kept and no second one is started.
        if (pruning != null && pruning.isAlive()) {
            return;
        }
        pruning = new Thread(new Runnable() {
            @Override
            public void run() {
                // isShowing is checked once per pass, so the loop exits at most about one second
                // after dismissal.
                while (isShowing()) {
                    try {
                        if (autoReceiveOrderDialogListAdpater != null){
                            autoReceiveOrderData = autoReceiveOrderDialogListAdpater.getData();
                            semaphore.acquire();
                            // drop orders whose expiry time has passed, under the adapter's lock:
                            // its getView and addData read or change this list meanwhile.
                            synchronized (autoReceiveOrderDialogListAdpater) {
                                for (int i = 0; i < autoReceiveOrderData.size(); ) {
                                    Date expireDate;
                                    // The text "null" is mapped to epoch 0, a time in the past;
                                    // any other text is parsed as epoch milliseconds.
                                    if (autoReceiveOrderData.get(i).expireDate.equals("null")) {
                                        expireDate = new Date(0);
                                    } else {
                                        expireDate = new Date(Long.valueOf(autoReceiveOrderData.get(i).expireDate));
                                    }
                                    Date nowTime = new Date(System.currentTimeMillis());
                                    String[] timeDiff= ToolBox.getTimeDifference(nowTime, expireDate);
                                    // The order is removed only when the second element from
                                    // ToolBox.getTimeDifference is "negative".
                                    if (timeDiff[1].equals("negative")) {
                                        // i is not advanced after a removal, because the next
                                        // order shifts into slot i; for example, with three orders
                                        // where the first has expired, i stays 0 and the former
                                        // second order is checked next.
                                        autoReceiveOrderData.remove(i);
                                    } else {
                                        i += 1;
                                    }
                                }
                            }
                            // The pruned list is written back and the indicator message is sent
                            // after every pass, even when nothing was removed.
                            autoReceiveOrderDialogListAdpater.setData(autoReceiveOrderData);
                            Message message = new Message();
                            message.what = MessageWhat.AUTO_RECEIVER_DIALOG_DISMISS_INDICATOR;
                            handler.sendMessage(message);
                        }
                        // Passes run about one second apart; an interrupt is only logged, and the
                        // loop continues while the dialog shows.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        pruning.start();
    }

    public int getCount() {
        return autoReceiveOrderData.size();
    }

    /**
     * Keys are read with getInt, getString and getDouble, so a missing or mistyped key throws
     * JSONException; the order is then not added, but the dialog is still shown below.
     */
    public void addData(JSONObject data){
        try {
            AutoReceiveOrderData tmpAutoReceiveOrderData = new AutoReceiveOrderData();
            tmpAutoReceiveOrderData.destinationCount = data.getInt("destinationCount");
            tmpAutoReceiveOrderData.destinationSummary = data.getString("destinationSummary");
            tmpAutoReceiveOrderData.expireDate = data.getString("expireDate");
            tmpAutoReceiveOrderData.income = data.getDouble("income");
            tmpAutoReceiveOrderData.merchantCount = data.getInt("merchantCount");
            tmpAutoReceiveOrderData.merchantSummary = data.getString("merchantSummary");
            tmpAutoReceiveOrderData.orderCount = data.getInt("orderCount");
            tmpAutoReceiveOrderData.packageId = data.getString("packageId");
            tmpAutoReceiveOrderData.packageStatus = data.getString("packageStatus");
            // The adapter's lock, which the pruning loop holds; before the first show there is
            // neither adapter nor loop.
            if (autoReceiveOrderDialogListAdpater == null) {
                autoReceiveOrderData.add(tmpAutoReceiveOrderData);
            } else {
                synchronized (autoReceiveOrderDialogListAdpater) {
                    autoReceiveOrderData.add(tmpAutoReceiveOrderData);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first show runs onCreate, which builds the adapter over the list that already holds
        // this order, and it also starts pruning.
        if(!this.isShowing()){
            this.show();
        }
    }
}
