/*
 * Renders a package's detail screen as a list in which every row except the last shows one
 * merchant sub-order, and the last row shows the package's earnings summary. Rows are indexed in
 * parallel: merchantInfo gives each row's label and merchant phone, orders gives the order at the
 * same position, and profitData feeds only the summary row. For each order row, it reads
 * already-sent source indexes and saved image URLs from local SQLite tables and hands them to
 * OrderSourceListAdapter and TakePhotoGridViewAdapter. The agree and reject buttons call
 * packageController.deleteOrder on a background thread and report success to the ActivityHandler.
 * A photo result passed to onActivityResult is kept in fields and forwarded during the next
 * getView pass.
 */
package com.landevo.android.rider.adapter.order;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.landevo.android.rider.dialog.work.DialReminderDialog;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.database.Sqlite;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PackageDetailListAdapter extends BaseAdapter implements OnClickListener {

	/**
	 * Each entry's [0] is the prefix of the row label and [1] is the merchant phone; its size
	 * alone sets the row count.
	 */
	private List<String[]> merchantInfo = new ArrayList<>();
	/**
	 * Read at the same position as merchantInfo for every row except the last, so it must hold at
	 * least getCount() - 1 entries.
	 */
	LinkedList<OrderData> orders;
	/**
	 * Only the summary row reads this: [0] total fee, [1] delivery fee, [2] bonus, [3] gift money,
	 * and [4] is the text "false" when there is no gift.
	 */
	String[] profitData;
	int selectedItemId = -1;
	private Activity activity;
	/**
	 * One flag shared by the agree and reject buttons of all rows. A tap clears it and the
	 * background thread sets it back after deleteOrder returns, so taps on any row are ignored
	 * while a request runs.
	 */
	private boolean canClick = true;

	DialReminderDialog dialReminderDialog;
	Sqlite dbHelper;
	private ActivityHandler mHandler;
	String packageId;

	public PackageDetailListAdapter(String packageId, List<String[]> merchantInfo, LinkedList<OrderData> orders,
			String[] profitData, Activity context, ActivityHandler mHandler) {
		this.packageId = packageId;
		this.activity = context;
		this.orders = orders;
		this.profitData = profitData;
		this.merchantInfo = merchantInfo;
		this.mHandler = mHandler;
		// Created once; getView opens a readable database from it for each order row and closes it
		// after each query.
		dbHelper = new Sqlite(activity);
		// Built once and reused for every client phone that is missing.
		dialReminderDialog = new DialReminderDialog(activity, null);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows instead of an exception.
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

	/**
	 * Static, so all instances share it. getView forwards the stored photo result only to the row
	 * at this position, then resets it to -1 so the result is delivered once; -1 matches no row.
	 */
	static int positionRequest = -1;

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		final ViewHolder viewHolder;

		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(activity).inflate(R.layout.order_detail_list_item, null);
			viewHolder.bottomItem = view.findViewById(R.id.bottomItem);
			viewHolder.merchant = view.findViewById(R.id.merchant);
			viewHolder.unfold = (ImageView) view.findViewById(R.id.unfold);
			viewHolder.moreInfo = view.findViewById(R.id.moreInfo);

			viewHolder.totalFee = (TextView) view.findViewById(R.id.totalFee);
			viewHolder.bonus = (TextView) view.findViewById(R.id.bonus);
			viewHolder.deliveryFee = (TextView) view.findViewById(R.id.deliveryFee);
			viewHolder.indexOfMerchant = (TextView) view.findViewById(R.id.indexOfMerchant);
			viewHolder.merchantName = (TextView) view.findViewById(R.id.merchantName);
			viewHolder.merchantAddress = (TextView) view.findViewById(R.id.merchantAddress);
			viewHolder.destinationAddress = (TextView) view.findViewById(R.id.destinationAddress);
			viewHolder.clientContact = (TextView) view.findViewById(R.id.clientContact);

			viewHolder.merchantPhone = view.findViewById(R.id.merchantPhone);
			viewHolder.clientPhone = view.findViewById(R.id.clientPhone);
			viewHolder.gift = (RelativeLayout) view.findViewById(R.id.gift);
			viewHolder.giftMoney = (TextView) view.findViewById(R.id.giftMoney);
			viewHolder.orderSource = (ListView) view.findViewById(R.id.orderSource);
			viewHolder.agreeCancel = view.findViewById(R.id.agreeCancel);
			viewHolder.rejectCancel = view.findViewById(R.id.rejectCancel);
			viewHolder.takePhotos = (GridView) view.findViewById(R.id.photos);
			viewHolder.unfoldRelativeLayout = view.findViewById(R.id.unfoldRelativeLayout);
			viewHolder.cancelConfirmation = view.findViewById(R.id.cancelConfirmation);

			viewHolder.memo_string = (TextView)view.findViewById(R.id.memo_string);
			viewHolder.memoLayout = view.findViewById(R.id.memoLayout);
			viewHolder.clientPhoneNumber = (TextView)view.findViewById(R.id.clientPhoneNumber);
			viewHolder.expressAddress = (TextView)view.findViewById(R.id.expressAddress);
			viewHolder.expressTime = (TextView)view.findViewById(R.id.expressTime);
			viewHolder.expressInfo = view.findViewById(R.id.expressInfo);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		if (position == merchantInfo.size() - 1) {// 最后一个
			viewHolder.bottomItem.setVisibility(View.VISIBLE);
			viewHolder.merchant.setVisibility(View.GONE);

			viewHolder.deliveryFee.setText(profitData[1]);
			viewHolder.bonus.setText(profitData[2]);
			// With a gift, the shown total is [0] plus [3], formatted to two decimals: "12.5" and
			// "3" give "15.50". With "false", [0] is shown exactly as given and the gift block is
			// hidden.
			if (profitData[4].equals("false")) {
				viewHolder.totalFee.setText(profitData[0]);
				viewHolder.gift.setVisibility(View.GONE);
			} else {
				viewHolder.gift.setVisibility(View.VISIBLE);
				viewHolder.giftMoney.setText(profitData[3]);

				viewHolder.totalFee
				.setText(String.format("%.2f",
						Double.valueOf(profitData[0]) + Double.valueOf(profitData[3])));
			}

		} else {// 商家子订单
			viewHolder.bottomItem.setVisibility(View.GONE);
			viewHolder.merchant.setVisibility(View.VISIBLE);

			// A pending cancellation shows the confirmation bar and a red label. Otherwise the bar
			// becomes INVISIBLE (it keeps its space) and the label goes back to dark grey; both
			// branches are needed because row views are recycled.
			if (orders.get(position).cxclToConfirm){
				viewHolder.cancelConfirmation.setVisibility(View.VISIBLE);
				viewHolder.indexOfMerchant.setTextColor(Color.RED);
			} else {
				viewHolder.cancelConfirmation.setVisibility(View.INVISIBLE);
				viewHolder.indexOfMerchant.setTextColor(0xff333333);
			}


			// Listeners are rebound on every getView so the captured position matches the order a
			// recycled view now shows.
			viewHolder.agreeCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedItemId = position;
					if (selectedItemId == position && canClick) {
						canClick = false;
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Runs off the UI thread. Only a true response posts what=92; a
								// false response sends nothing, and canClick is restored once the
								// call returns.
								boolean response = MainApplication.packageController.deleteOrder(packageId,
										orders.get(position).id, "CONFIRM");
								if (response) {
									Message message = new Message();
									message.what = 92;
									mHandler.sendMessage(message);
								}
								canClick = true;
							}
						}).start();
						selectedItemId = -1;
					}
				}
			});

			viewHolder.rejectCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedItemId = position;
					if (selectedItemId == position && canClick) {
						canClick = false;
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Same flow as agree, with "REJECT" and what=94 on success.
								boolean response = MainApplication.packageController.deleteOrder(packageId,
										orders.get(position).id, "REJECT");
								if (response) {
									Message message = new Message();
									message.what = 94;
									mHandler.sendMessage(message);
								}
								canClick = true;
							}
						}).start();
						selectedItemId = -1;
					}
				}
			});

			viewHolder.merchantPhone.setOnClickListener(new OnClickListener() {
				// 拨打电话,给商户
				@Override
				public void onClick(View v) {
					// Dials the phone stored in the row's merchantInfo entry, [1].
					ToolBox.diallPhone(merchantInfo.get(position)[1], activity);
				}

			});

			viewHolder.clientPhone.setOnClickListener(new OnClickListener() {

				// 拨打电话,给客户
				@Override
				public void onClick(View v) {
					selectedItemId = position;
					if (selectedItemId == position) {
						// A null, empty or literal "null" phone counts as missing and opens the
						// reminder dialog instead of dialing.
						if (orders.get(position).clientPhone != null && !orders.get(position).clientPhone.equals("")
								&& !orders.get(position).clientPhone.equals("null")) {
							ToolBox.diallPhone(orders.get(position).clientPhone, activity);
						} else {
							dialReminderDialog.show();
						}
						selectedItemId = -1;
					}
				}
			});

			/**
			 * 当号数字被发送了，那把它放进索引链表
			 */
			LinkedList<Integer> indexs = new LinkedList<Integer>();
			// Source indexes already sent for this order are stored as text; Integer.valueOf
			// parses each one, and they go to the source list adapter.
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select myIndex from sendtags where orderId=?";
			Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(orders.get(position).id) });
			while (cursor.moveToNext()) {
				indexs.add(Integer.valueOf(cursor.getString(0)));
			}
			cursor.close();
			db.close();
			
			

			OrderSourceListAdapter orderSourceListAdapterAdapter = new OrderSourceListAdapter(orders.get(position).sourceIdList,
					indexs, orders.get(position).id, activity);
			viewHolder.orderSource.setAdapter(orderSourceListAdapterAdapter);
			// Sets the nested list's height to 30dp per source id so every entry fits inside the
			// row: 3 sources give 90dp.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.orderSource.getLayoutParams();
			layoutParams.height = orders.get(position).sourceIdList.size()
					* ToolBox.dp2px(activity, 30);
			viewHolder.orderSource.setLayoutParams(layoutParams);

			// Starts with one entry that belongs to no image; later, one entry is added per stored
			// image, and the total sizes the grid.
			final LinkedList<Integer> photoNums = new LinkedList<Integer>();
			photoNums.add(1);
			Log.i("YUDINGSIZE", photoNums.size() + " " + position);

			// Runs before the grid gets its new adapter, so the stored result goes to the adapter
			// attached in an earlier pass, with photoNums still holding only its first entry.
			if (position == positionRequest && viewHolder.takePhotos != null
					&& viewHolder.takePhotos.getAdapter() != null) {
				((TakePhotoGridViewAdapter) viewHolder.takePhotos.getAdapter()).onActivityResult(requestCode, resultCode, intentData,
						photoNums);
				positionRequest = -1;
			}

			LinkedList<String> imgs = new LinkedList<String>();
			db = dbHelper.getReadableDatabase();
			// Saved image URLs for this order; each one also adds an entry to photoNums.
			String sql1 = "select imgUrl from imgs where orderId=?";
			Cursor cursor1 = db.rawQuery(sql1, new String[] { String.valueOf(orders.get(position).id) });
			while (cursor1.moveToNext()) {
				imgs.add(cursor1.getString(0));
				photoNums.add(1);
			}
			cursor1.close();
			db.close();

			// The grid adapter gets this outer adapter and the row position along with the order
			// id, counts and URLs.
			TakePhotoGridViewAdapter takePhotoGridViewAdapter = new TakePhotoGridViewAdapter(photoNums, orders.get(position).id,
					position, imgs, activity, PackageDetailListAdapter.this);
			viewHolder.takePhotos.setAdapter(takePhotoGridViewAdapter);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.takePhotos.getLayoutParams();
			// Four cells per row at 76dp each, and a partial row rounds up: 5 images make 6
			// entries, 6 / 4 = 1 full row plus a remainder, so the height is 2 × 76dp.
			params.height = (photoNums.size() / 4) * ToolBox.dp2px(activity, 76);
			if (photoNums.size() % 4 != 0) {
				params.height += ToolBox.dp2px(activity, 76);
			}
			viewHolder.takePhotos.setLayoutParams(params);

			// The row label is the merchantInfo prefix followed by 订单 (order).
			viewHolder.indexOfMerchant.setText(merchantInfo.get(position)[0] + "订单");
			viewHolder.merchantAddress.setText(orders.get(position).merchantAddress);
			viewHolder.merchantName.setText(orders.get(position).merchantName);
			viewHolder.destinationAddress.setText(orders.get(position).destinationName);

			// A non-empty memo shows both the memo and the express details; an empty memo hides
			// both sections.
			if(!orders.get(position).memo.equals("")){
				viewHolder.memo_string.setText(orders.get(position).memo);
				viewHolder.expressAddress.setText(orders.get(position).expressAddress);
				viewHolder.expressTime.setText(orders.get(position).expressTime);
				viewHolder.clientContact.setText(orders.get(position).clientContact);
				viewHolder.clientPhoneNumber.setText(orders.get(position).clientPhone);

				viewHolder.memoLayout.setVisibility(View.VISIBLE);
				viewHolder.expressInfo.setVisibility(View.VISIBLE);
			} else {
				viewHolder.memoLayout.setVisibility(View.GONE);
				viewHolder.expressInfo.setVisibility(View.GONE);
			}

		}

		// Bound for both row kinds. A rotation of 0 means collapsed; each tap flips the arrow
		// between 0 and 180 and shows or hides moreInfo to match.
		viewHolder.unfoldRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (viewHolder.unfold.getRotation() == 0) {
					viewHolder.unfold.setRotation(180);
					viewHolder.moreInfo.setVisibility(View.VISIBLE);
				} else {
					viewHolder.unfold.setRotation(0);
					viewHolder.moreInfo.setVisibility(View.GONE);
				}
			}
		});

		return view;
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Holds view lookups for one inflated row; it is stored in the view's tag so recycled views
	 * skip findViewById.
	 */
	class ViewHolder {
		private TextView title;
		private View bottomItem;
		private View merchant;
		private ImageView unfold;
		private View moreInfo;

		private TextView totalFee;
		private TextView deliveryFee;
		private TextView bonus;

		private TextView indexOfMerchant;
		private TextView merchantName;
		private TextView merchantAddress;
		private TextView contactInfo;
		private TextView destinationAddress;
		private TextView clientContact;

		private View merchantPhone;
		private View clientPhone;
		private RelativeLayout gift;
		private TextView giftMoney;
		private ListView orderSource;

		private View agreeCancel;
		private View rejectCancel;
		private GridView takePhotos;
		private View unfoldRelativeLayout;
		private View cancelConfirmation;

		private TextView memo_string;
		private View memoLayout;
		private TextView clientPhoneNumber;
		private TextView expressAddress;
		private TextView expressTime;
		private View expressInfo;
	}

	/**
	 * Keeps only results with RESULT_OK and request code 12. notifyDataSetChanged then reruns
	 * getView, and the row at positionRequest forwards these fields to its photo grid adapter.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK && requestCode == 12) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.intentData = intent;
			notifyDataSetChanged();
		}
	}

	/**
	 * Last accepted result, read by getView.
	 */
	int requestCode;
	int resultCode;
	Intent intentData;
}
