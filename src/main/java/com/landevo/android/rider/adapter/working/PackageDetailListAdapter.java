/*
 * Shows a delivery package as one expandable row per merchant order, plus a final summary row of
 * earnings. Each order row is wired to cancel confirm and reject calls, phone dialling, a nested
 * list of order sources and a nested photo grid. Each bind of an order row rereads the sendtags
 * and imgs tables for that order and builds fresh source and photo adapters from the results. A
 * camera result reaches the right grid through the static positionRequest, which the grid sets on
 * its add tap, and through onActivityResult here, which stores the result and forces a rebind.
 */
package com.landevo.android.rider.adapter.working;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.OrderData;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.dialog.DialReminderDialog;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.database.Sqlite;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PackageDetailListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Orders indexed by the same position as merchantInfo, for every row except the last, which
     * has no order.
     */
    LinkedList<OrderData> orders;
    private Activity activity;
    /**
     * Row source: one String[] per row, where [0] is the merchant label and [1] the merchant
     * phone. Its size sets the row count, and its last position is drawn as the summary row, so
     * that entry is not read for display.
     */
    private List<String[]> merchantInfo = new ArrayList<String[]>();
    /**
     * Summary values as strings: [0] base total, [1] delivery fee, [2] bonus, [3] gift amount, and
     * [4] the text "false" when there is no gift.
     */
    String[] profitData;
    int selectedItemId = -1;
    private ActivityHandler mHandler;
    /**
     * Shared by every row's confirm and reject buttons, so only one cancel request starts at a
     * time. The worker thread sets it back to true whether or not the call succeeded.
     */
    private boolean canClick = true;
    Sqlite dbHelper;  //数据库操作类
    String packageId;
    /**
     * Stored by onActivityResult and read during the next bind of the row matching
     * positionRequest.
     */
    int resultCode,requestCode;
    Intent intentData;
    DialReminderDialog dialReminderDialog;
    /**
     * Static so a TakePhotoGridViewAdapter can record, before launching the camera, which package
     * row its result belongs to; -1 means no result is pending.
     */
    static int positionRequest=-1;

    public PackageDetailListAdapter(String packageId, List<String[]> merchantIndex, LinkedList<OrderData> orders, String[] profitData, Activity context, ActivityHandler mHandler) {
        this.packageId = packageId;
        this.activity = context;
        this.orders = orders;
        this.profitData = profitData;
        this.merchantInfo = merchantIndex;
        this.mHandler = mHandler;
        dbHelper = new Sqlite(activity);
        dialReminderDialog = new DialReminderDialog(activity, null);
    }

    @Override
    public int getCount() {
        return merchantInfo != null ? merchantInfo.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return merchantInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.order_detail_list_item, null);
            viewHolder.bottomItem = convertView.findViewById(R.id.bottomItem);
            viewHolder.merchant = convertView.findViewById(R.id.merchant);
            viewHolder.unfold = (ImageView) convertView.findViewById(R.id.unfold);
            viewHolder.moreInfo = convertView.findViewById(R.id.moreInfo);
            viewHolder.totalFee = (TextView) convertView.findViewById(R.id.totalFee);
            viewHolder.bonus = (TextView) convertView.findViewById(R.id.bonus);
            viewHolder.deliveryFee = (TextView) convertView.findViewById(R.id.deliveryFee);
            viewHolder.indexOfMerchant = (TextView) convertView.findViewById(R.id.indexOfMerchant);
            viewHolder.merchantName = (TextView) convertView.findViewById(R.id.merchantName);
            viewHolder.merchantAddress = (TextView) convertView.findViewById(R.id.merchantAddress);
            viewHolder.destinationAddress = (TextView) convertView.findViewById(R.id.destinationAddress);
            viewHolder.contactInfo = (TextView) convertView.findViewById(R.id.contactInfo);
            viewHolder.merchantPhone = convertView.findViewById(R.id.merchantPhone);
            viewHolder.clientPhone = convertView.findViewById(R.id.clientPhone);
            viewHolder.gift = (RelativeLayout) convertView.findViewById(R.id.gift);
            viewHolder.giftMoney = (TextView) convertView.findViewById(R.id.giftMoney);
            viewHolder.orderSource = (ListView) convertView.findViewById(R.id.orderSource);
            viewHolder.agreeCancel = convertView.findViewById(R.id.agreeCancel);
            viewHolder.rejectCancel = convertView.findViewById(R.id.rejectCancel);
            viewHolder.takePhotos = (GridView) convertView.findViewById(R.id.photos);
            viewHolder.unfoldRelativeLayout=convertView.findViewById(R.id.unfoldRelativeLayout);
            viewHolder.cancelConfirmation = convertView.findViewById(R.id.cancelConfirmation);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Every photo grid starts with one slot for the add button and gains one slot per stored
        // image. The grid sizes itself from the number of entries.
        int photoSlot = 1;
        // The last position is the summary row. It hides the merchant block and shows the earnings
        // from profitData instead.
        if (position == merchantInfo.size() - 1) {
            viewHolder.bottomItem.setVisibility(View.VISIBLE);
            viewHolder.merchant.setVisibility(View.GONE);
            viewHolder.deliveryFee.setText(profitData[1]);
            viewHolder.bonus.setText(profitData[2]);
            if (profitData[4].equals("false")) {
                viewHolder.totalFee.setText(profitData[0]);
                viewHolder.gift.setVisibility(View.GONE);
            } else {
                viewHolder.gift.setVisibility(View.VISIBLE);
                viewHolder.giftMoney.setText(profitData[3]);
                // With a gift, the shown total is the base plus the gift to two decimals; for
                // example, "12.5" and "3" give "15.50". A non-numeric entry would throw
                // NumberFormatException here.
                viewHolder.totalFee.setText(String.format("%.2f", (Double.valueOf(profitData[0]) + Double.valueOf(profitData[3]))));
            }
        } else {
            viewHolder.bottomItem.setVisibility(View.GONE);
            viewHolder.merchant.setVisibility(View.VISIBLE);

            if (orders.get(position).cxclToConfirm) {
                viewHolder.cancelConfirmation.setVisibility(View.VISIBLE);
                viewHolder.indexOfMerchant.setTextColor(Color.RED);
            } else {
                // INVISIBLE, unlike GONE, keeps the confirmation area's space. 0xFF333333 is an
                // opaque dark grey.
                viewHolder.cancelConfirmation.setVisibility(View.INVISIBLE);
                viewHolder.indexOfMerchant.setTextColor(0xFF333333);
            }

            // Confirm and reject differ only in the action string and the message sent. The call
            // runs on a new thread, and the handler message, sent only on success, carries the
            // outcome to the handler's thread.
            viewHolder.agreeCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItemId = position;
                    if (selectedItemId == position && canClick) {
                        canClick = false;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean response = MainApplication.packageController.deleteOrder(packageId, orders.get(position).id, "CONFIRM");
                                if (response) {
                                    Message message = new Message();
                                    message.what = MessageWhat.CANCEL_ORDER_CONFRIM_SUCCEED;
                                    mHandler.sendMessage(message);
                                }
                                canClick = true;
                            }
                        }).start();
                        selectedItemId = -1;
                    }
                }
            });
            viewHolder.rejectCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItemId = position;
                    if (selectedItemId == position && canClick) {
                        canClick = false;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean response = MainApplication.packageController.deleteOrder(packageId, orders.get(position).id, "REJECT");
                                if (response) {
                                    Message message = new Message();
                                    message.what = MessageWhat.CANCEL_ORDER_REJECT_SUCCEED;
                                    mHandler.sendMessage(message);
                                }
                                canClick = true;
                            }
                        }).start();
                        selectedItemId = -1;
                    }
                }
            });

            viewHolder.merchantPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dials the merchant phone stored at index 1 of this row's merchantInfo entry.
                    ToolBox.diallPhone(merchantInfo.get(position)[1], activity);
                }
            });

            viewHolder.clientPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItemId = position;
                    if (selectedItemId == position) {
                        // A client phone that is null, empty or the literal text "null" counts as
                        // missing, and the reminder dialog is shown instead of dialling.
                        if (orders.get(position).clientPhone != null && !orders.get(position).clientPhone.equals("") && !orders.get(position).clientPhone.equals("null")) {
                            ToolBox.diallPhone(orders.get(position).clientPhone, activity);
                        } else {
                            dialReminderDialog.show();
                        }
                        selectedItemId = -1;
                    }
                }
            });


            //从数据库中读取保存标记
            LinkedList<Integer> indexs=new LinkedList<>();
            // Loads the saved sendtags positions for this order. They come back as text and are
            // parsed, so a non-numeric myIndex would throw NumberFormatException.
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "select myIndex from sendtags where orderId=?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(orders.get(position).id)});
            while (cursor.moveToNext()) {
                indexs.add(Integer.valueOf(cursor.getString(0)));
            }
            cursor.close();
            db.close();

            // A new source adapter is built on each bind, so it carries this row's order id and
            // the list just read from the database.
            final OrderSourceListAdapter orderSourceListAdapter = new OrderSourceListAdapter(orders.get(position).sourceIdList,indexs,orders.get(position).id,activity);
            viewHolder.orderSource.setAdapter(orderSourceListAdapter);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) viewHolder.orderSource.getLayoutParams();
            // Sizes the nested ListView to fit every source row at 30dp each, so it shows all rows
            // inside the outer list; for example, three sources give 90dp.
            layoutParams1.height = orders.get(position).sourceIdList.size() * ToolBox.dp2px(activity, 30);
            viewHolder.orderSource.setLayoutParams(layoutParams1);


            final LinkedList<Integer> photoNums = new LinkedList<>();
            photoNums.add(photoSlot);
            Log.i("YUDINGSIZE",photoNums.size()+" "+position);

            // This runs before the imgs query below. When a photo result is pending for this row,
            // the grid adapter from the previous bind, which launched the camera and holds the
            // photo path, saves it to the table first, so the query then includes it.
            // positionRequest stays set if no grid adapter is attached yet.
            if(position==positionRequest){
                if(viewHolder.takePhotos!=null&&viewHolder.takePhotos.getAdapter()!=null) {
                    ((TakePhotoGridViewAdapter) viewHolder.takePhotos.getAdapter()).onActivityResult(requestCode, resultCode, intentData, photoNums);
                    positionRequest=-1;
                }
            }

            //从数据库中读取已保存图片路径
            LinkedList<String> imgs = new LinkedList<>();
            db = dbHelper.getReadableDatabase();
            sql = "select imgUrl from imgs where orderId=?";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(orders.get(position).id)});
            while (cursor.moveToNext()) {
                imgs.add(cursor.getString(0));
                photoNums.add(photoSlot);
            }
            cursor.close();
            db.close();

            // photoNums now holds one add slot plus one slot per stored image, in the same order
            // as imgs, so every grid position before the last maps to imgs at that index.
            final TakePhotoGridViewAdapter takePhotoGridViewAdapter = new TakePhotoGridViewAdapter(photoNums, orders.get(position).id, position, imgs,activity,this);
            viewHolder.takePhotos.setAdapter(takePhotoGridViewAdapter);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.takePhotos.getLayoutParams();
            // Four slots per grid row at 76dp each, rounded up: 5 slots give 5/4 = 1 row plus 1
            // for the remainder, so 152dp, while 4 slots give exactly 76dp.
            layoutParams.height = photoNums.size() / 4 * ToolBox.dp2px(activity, 76);
            if (photoNums.size() % 4 != 0) {
                layoutParams.height += ToolBox.dp2px(activity, 76);
            }
            viewHolder.takePhotos.setLayoutParams(layoutParams);


            // The header text is the first element of this row's merchantInfo entry followed by
            // the word for order.
            viewHolder.indexOfMerchant.setText(merchantInfo.get(position)[0] + "订单");
            viewHolder.merchantAddress.setText(orders.get(position).merchantAddress);
            viewHolder.merchantName.setText(orders.get(position).merchantName);
            viewHolder.destinationAddress.setText(orders.get(position).destinationName);

        }
        // The fold toggle is bound on both row kinds. A rotation of 0 means collapsed.
        viewHolder.unfoldRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.unfold.getRotation() == 0) {
                    viewHolder.unfold.setRotation(180);
                    viewHolder.moreInfo.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.unfold.setRotation(0);
                    viewHolder.moreInfo.setVisibility(View.GONE);
                }
            }
        });


        return convertView;
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * Keeps only an OK result for request code 12, the code the photo grid starts the camera with.
     * The rebind that follows lets the row at positionRequest hand it to its grid.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 12) {
            this.requestCode=requestCode;
            this.resultCode=resultCode;
            intentData=data  ;
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        private View clientPhone;
        private View agreeCancel;
        private View rejectCancel;
        private GridView takePhotos;
        private View merchant;
        private RelativeLayout gift;
        private TextView giftMoney;
        private ImageView unfold;
        private View unfoldRelativeLayout;
        private View bottomItem, moreInfo, merchantPhone, cancelConfirmation;
        private TextView bonus, deliveryFee, totalFee;
        private ListView orderSource;
        private TextView indexOfMerchant, merchantName, merchantAddress, destinationAddress, contactInfo;
        private TextView title;


    }

}
