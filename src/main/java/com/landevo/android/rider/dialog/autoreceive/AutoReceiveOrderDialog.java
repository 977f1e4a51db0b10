/*
 * Shows a bottom-anchored, full-screen list of pushed order packages that expire by themselves.
 * addData parses a JSON object into an entry, adds it under the adapter's lock and shows the
 * dialog if it is hidden. show lays out the window and starts a background loop that, once a
 * second, removes entries whose expireDate has passed, writes the list back into the adapter and
 * sends message 5 to the handler. The semaphore and the adapter's monitor guard the list.
 * Dismissing the dialog, which notifyDataSetChanged does when the list is empty, ends the loop at
 * its next check.
 */
package com.landevo.android.rider.dialog.autoreceive;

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
import com.landevo.android.rider.tool.ToolBox;

import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class AutoReceiveOrderDialog extends AlertDialog{
    Context context;
    View close;
    /**
     * Entries added before onCreate are held only here. init hands this list to the adapter, and
     * each refresh pass replaces this field with whatever the adapter's getData() returns.
     */
    LinkedList<AutoReceiveOrderData> autoReceiveOrderData = new LinkedList<>();
    GifImageView indicatorView;
    /**
     * Goes to the adapter as well, and receives message 5 after every refresh pass.
     */
    Handler handler;
    AutoReceiveOrderDialogListAdpater autoReceiveOrderDialogListAdpater;
    ListView orderList;
    /**
     * Static, so all instances share one permit; the refresh loop acquires it before pruning the
     * list and releases it after.
     */
    public static final Semaphore semaphore = new Semaphore(1);
    /**
     * The refresh loop; show() starts one only when none runs, and it ends once the dialog is gone.
     */
    Thread refresh;

    public AutoReceiveOrderDialog(Context context, Handler nhandler) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        this.handler = nhandler;
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * The adapter is first created here, in onCreate. Until then it is null, so setClickable,
     * notifyDataSetChanged and the refresh loop skip it.
     */
    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.auto_receive_order_dialog, null);
        this.setContentView(view);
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
     * indicatorView is null until onCreate has run, so calls made before the first show do
     * nothing.
     */
    public void displayIndicator() {
        if (indicatorView != null) {
            indicatorView.setVisibility(View.VISIBLE);
        }
    }

    public void dismissIndicator() {
        if (indicatorView != null) {
            indicatorView.setVisibility(View.GONE);
        }
    }

    public void setClickable(boolean clickable) {
        if (autoReceiveOrderDialogListAdpater != null) {
            autoReceiveOrderDialogListAdpater.setClickable(clickable);
        }
    }

    /**
     * Dismisses when the list is empty but still notifies the adapter afterwards. Dismissal also
     * stops the refresh loop, which tests isShowing() before each pass.
     */
    public void notifyDataSetChanged() {
        if (autoReceiveOrderData.size() == 0) {
            this.dismiss();
        }
        if (autoReceiveOrderDialogListAdpater != null) {
            autoReceiveOrderDialogListAdpater.notifyDataSetChanged();
        }
    }

    @Override
    public void show() {

        // super.show() runs onCreate on the first call and creates the window, so the layout
        // params can only be changed after it.
        super.show();

        android.view.WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // Anchors the window at the bottom and fills both dimensions; zeroing the decor view's
        // padding lets the content reach the screen edges.
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        this.getWindow().setAttributes(params);

        // Once a second, drop expired entries and ask the handler to refresh the list
        if (refresh != null && refresh.isAlive()) {
            return;
        }
        refresh = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends once the dialog is no longer showing; an interrupt is only logged.
                while (isShowing()) {
                    try {
                        if (autoReceiveOrderDialogListAdpater != null) {
                            // Re-reads the adapter's list on each pass, so entries added through
                            // the adapter are pruned too.
                            autoReceiveOrderData = autoReceiveOrderDialogListAdpater.getData();
                            semaphore.acquire();
                            // The adapter's lock: its getView and addData change or read this list
                            // meanwhile.
                            synchronized (autoReceiveOrderDialogListAdpater) {
                                for (int i = 0; i < autoReceiveOrderData.size(); i++) {
                                    Date expireDate;
                                    // The text "null" becomes the epoch, a time in the past. Any
                                    // other value is read as milliseconds since the epoch, e.g.
                                    // "60000" is one minute after it.
                                    if (autoReceiveOrderData.get(i).expireDate.equals("null")) {
                                        expireDate = new Date(0);
                                    } else {
                                        expireDate = new Date(Long.valueOf(autoReceiveOrderData.get(i).expireDate));
                                    }
                                    Date nowTime = new Date(System.currentTimeMillis());

                                    // When ToolBox marks the difference as "negative", the entry
                                    // is removed and i steps back one, so the element that slid
                                    // into slot i is checked next; removing index 2 of 5 moves the
                                    // old index 3 to index 2.
                                    if (ToolBox.getTimeDifference(nowTime, expireDate)[1].equals("negative")) {
                                        autoReceiveOrderData.remove(i);
                                        i -= 1;
                                    }
                                }
                            }
                            // The pruned list goes back to the adapter before the permit is
                            // released, so the next holder sees the result.
                            autoReceiveOrderDialogListAdpater.setData(autoReceiveOrderData);
                            semaphore.release();
                            // Message 5 is sent after the lock and the permit are given up,
                            // leaving the handler to refresh the view on its own thread.
                            Message msg = new Message();
                            msg.what = 5;
                            handler.sendMessage(msg);
                        }
                        // Also sleeps when the adapter is still null, so the loop just polls until
                        // onCreate has run.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        refresh.start();

    }

    /**
     * Counts the list this field currently refers to, which after a refresh pass is the adapter's
     * list.
     */
    public int getCount() {
        return autoReceiveOrderData.size();
    }

    /**
     * Any missing or mistyped key makes a get call throw JSONException, so nothing is added, yet
     * the dialog is still shown below.
     */
    public void addData(JSONObject jsonObject) {
        try {
            AutoReceiveOrderData tmpAutoReceiveOrderData = new AutoReceiveOrderData();

            tmpAutoReceiveOrderData.destinationCount = jsonObject.getInt("destinationCount");
            tmpAutoReceiveOrderData.destinationSummary = jsonObject.getString("destinationSummary");
            // Kept as text; the refresh loop turns it into a Date on each pass.
            tmpAutoReceiveOrderData.expireDate = jsonObject.getString("expireDate");
            tmpAutoReceiveOrderData.income = jsonObject.getDouble("income");
            tmpAutoReceiveOrderData.merchantCount = jsonObject.getInt("merchantCount");
            tmpAutoReceiveOrderData.merchantSummary = jsonObject.getString("merchantSummary");
            tmpAutoReceiveOrderData.orderCount = jsonObject.getInt("orderCount");
            tmpAutoReceiveOrderData.packageId = jsonObject.getString("packageId");
            tmpAutoReceiveOrderData.packageStatus = jsonObject.getString("packageStatus");

            // The adapter's lock, which the refresh loop holds; before the first show there is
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

        // The first show runs onCreate, which creates the adapter, and starts the refresh loop.
        if (!this.isShowing()) {
            this.show();
        }
    }

}
