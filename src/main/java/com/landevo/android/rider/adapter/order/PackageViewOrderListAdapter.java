/*
 * Binds a RecyclerView of delivery packages, one card per PackageData, and opens a package's
 * detail screen when the card's status button or body is tapped. Each bind styles the card by
 * delivery type, joins merchant names, shows distances, time left and status, and marks pending
 * cancellations. openDetail checks login and a location fix on the UI thread. It then fetches the
 * full package on a background thread and starts PackageDetail for result through MainActivity; if
 * nothing comes back, it messages the given handler. Optional click and long-click listeners are
 * attached on bind if they were set.
 */
package com.landevo.android.rider.adapter.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.login.LoginWithPWD;
import com.landevo.android.rider.activity.order.PackageDetail;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.tool.GenData;
import com.landevo.android.rider.tool.ToolBox;

import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageViewOrderListAdapter extends RecyclerView.Adapter<PackageViewOrderListAdapter.ViewHolder> {

	private MyOnItemClickListener itemClickListener;

	private MyOnItemLongClickListener itemLongClickListener;

	/**
	 * setData and addData change this list without calling any notify method, so callers must
	 * notify the adapter themselves.
	 */
	public LinkedList<PackageData> datas = null;

	private Handler handler;

	private Activity context;

	public PackageViewOrderListAdapter(Activity context, LinkedList<PackageData> datas, Handler handler) {
		this.datas = datas;
		this.context = context;
		this.handler = handler;
	}

	public void setData(LinkedList<PackageData> datas) {
		this.datas = datas;
	}

	/**
	 * Appends in order to the current list object, so any other holder of that list sees the new
	 * items too.
	 */
	public void addData(LinkedList<PackageData> myData) {
		for (int i = 0; i < myData.size(); i++) {
			datas.add(myData.get(i));
		}
	}

	@Override
	public PackageViewOrderListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.on_going_order_list_item,
				viewGroup, false);
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final PackageViewOrderListAdapter.ViewHolder myViewHolder, final int position) {

		// Express packages get a tinted body, a colored title and a type tag; everything else gets
		// white with the tag INVISIBLE. Both branches set every view because holders are recycled.
		if (datas.get(position).deliveryType.equals("EXPRESS")) {
			myViewHolder.orderDetail.setBackgroundColor(0xfffff8dd);
			myViewHolder.title.setBackgroundColor(0xff4cb8a0);
			myViewHolder.orderType.setVisibility(View.VISIBLE);
		} else {
			myViewHolder.orderDetail.setBackgroundColor(0xffffffff);
			myViewHolder.title.setBackgroundColor(0xffffffff);
			myViewHolder.orderType.setVisibility(View.INVISIBLE);
		}

		// Checked separately from the express style; only HLORDER shows the image.
		if (datas.get(position).deliveryType.equals("HLORDER")) {
			myViewHolder.landevoOrderImg.setVisibility(View.VISIBLE);
		} else {
			myViewHolder.landevoOrderImg.setVisibility(View.INVISIBLE);
		}

		String merchantNames = "";
		// Joins names with commas and no trailing separator: ["A","B","C"] gives "A,B,C", and an
		// empty list gives "".
		for (int i = 0; i < datas.get(position).merchantShopNames.size(); i++) {
			merchantNames = merchantNames + datas.get(position).merchantShopNames.get(i);
			if (i != datas.get(position).merchantShopNames.size() - 1)
				merchantNames = merchantNames + ",";
		}
		myViewHolder.sourceNum.setText(merchantNames);
		// The order count is followed by 单.
		myViewHolder.orderNum.setText(
				String.format(Locale.US, "%s", datas.get(position).sourceOrderQuantity) + "单");

		// The cast truncates the distance toward zero: 123.9 becomes "123m". Locale.US keeps the
		// digits ASCII.
		myViewHolder.clientDistance
				.setText(String.format(Locale.US, "%d", (int) datas.get(position).destinationVO.distance) + "m");
		myViewHolder.merchantDistance
				.setText(String.format(Locale.US, "%d", (int) datas.get(position).merchantDistance) + "m");

		myViewHolder.clientPosition.setText(datas.get(position).destinationNames);

		// The literal string "null" means there is no deadline, and leftTime is cleared.
		// Otherwise expiredAt must be epoch milliseconds as a decimal string.
		if (!datas.get(position).expiredAt.equals("null")) {
			Date expiredAt = new Date(Long.valueOf(datas.get(position).expiredAt));
			Date nowTime = new Date(System.currentTimeMillis());
			// A [1] of "negative" is shown as overdue, in red with the prefix 超时; otherwise [0] is
			// shown with 剩余 in dark grey.
			String[] leftTime = ToolBox.getTimeDifference(nowTime, expiredAt);
			if (leftTime[1].equals("negative")) {
				myViewHolder.leftTime.setTextColor(0xffff4444);
				myViewHolder.leftTime.setText("超时" + leftTime[0]);
			} else {
				myViewHolder.leftTime.setText("剩余" + leftTime[0]);
				myViewHolder.leftTime.setTextColor(0xff333333);
			}
		} else {
			myViewHolder.leftTime.setText("");
			myViewHolder.leftTime.setTextColor(0xff333333);
		}
		
		// Any other status changes nothing here, so the button keeps the label and colors the
		// holder last showed.
		switch (datas.get(position).packageStatus) {
		case "ACCEPT":
			myViewHolder.chooseThis.setText("收单中");
			myViewHolder.chooseThis.setTextColor(0xff333333);
			myViewHolder.chooseThis.setBackgroundResource(R.drawable.input_background_has_input);
			break;
		case "PICKED_UP":
			myViewHolder.chooseThis.setText("配送中");
			myViewHolder.chooseThis.setTextColor(0xffffffff);
			myViewHolder.chooseThis.setBackgroundResource(R.drawable.input_background_blue);
			break;
		default:
			break;
		}

		if (datas.get(position).cxclToConfirm){
			myViewHolder.orderToConfirm.setVisibility(View.VISIBLE);
		} else {
			myViewHolder.orderToConfirm.setVisibility(View.INVISIBLE);
		}

		// Both listeners capture the position at bind time and open the same detail screen.
		myViewHolder.chooseThis.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetail(position);
			}
		});

		myViewHolder.orderDetail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetail(position);
			}
		});

		// Attached only if a listener was set before this bind. getPosition is read at click time,
		// so the position reflects the holder's current place.
		if (itemClickListener != null) {
			myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					itemClickListener.OnItemClickListener(myViewHolder.itemView, myViewHolder.getPosition());
				}
			});
		}

		if (itemLongClickListener != null) {
			myViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					itemLongClickListener.OnItemLongClickListener(myViewHolder.itemView, myViewHolder.getPosition());
					return true;
				}
			});
		}
	}

	/**
	 * Routes a tap on the package at position: to the login screen when not logged in, to a toast
	 * when there is no location, and otherwise to a background fetch of the package.
	 */
	private void openDetail(int position) {
		try {
			if (!MainApplication.wetherLogin) {
				Intent intent = new Intent(context, LoginWithPWD.class);
				context.startActivity(intent);
			} else {
				// A latitude of -1 means no location fix, and only the toast 定位失败 is shown.
				if (MainApplication.getLat() != -1) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The blocking call runs on the new thread with the current lat/lon as
							// strings; only the first element of the returned array is used.
							JSONArray orderDetail = MainApplication.packageController.getPackage(datas.get(position).id,
									MainApplication.getLat() + "", MainApplication.getLon() + "");

							if (orderDetail != null) {
								JSONObject tmpData;
								try {
									tmpData = orderDetail.getJSONObject(0);

									Intent intent = new Intent(context, PackageDetail.class);
									Bundle bundle = new Bundle();
									bundle.putSerializable("package", GenData.GenPackageData(tmpData));
									intent.putExtras(bundle);
									// Started through the MainActivity singleton with request code
									// 5566, so the result returns to MainActivity and not to this
									// adapter.
									MainActivity.getInstance().startActivityForResult(intent, 5566);

								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								// A null response sends what=9 to the handler that was passed into
								// the constructor.
								Message message = new Message();
								message.what = 9;
								handler.sendMessage(message);
							}
						}
					}).start();

				} else {
					Toast.makeText(context, "定位失败", Toast.LENGTH_SHORT).show();
				}
			}

		} catch (Exception e) {
			// Catches only what is thrown on the calling thread; the work inside the started
			// thread runs outside this try.
			e.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		// datas must be non-null here, because the constructor and setData accept whatever list is
		// passed.
		return datas.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public TextView sourceNum;
		public TextView clientDistance;
		public TextView merchantDistance;
		public TextView orderNum;

		public TextView clientPosition;
		public TextView leftTime;
		public TextView chooseThis;
		
		public ImageView landevoOrderImg;
		public View title;
		public View orderDetail;
		public View orderType;
		public View orderToConfirm;
		public ViewHolder(View view) {
			super(view);
			sourceNum = (TextView) view.findViewById(R.id.sourceNum);
			merchantDistance = (TextView) view.findViewById(R.id.merchantDistance);
			clientDistance = (TextView) view.findViewById(R.id.clientDistance);
			orderNum = (TextView) view.findViewById(R.id.orderNum);
			leftTime = (TextView) view.findViewById(R.id.leftTime);
			clientPosition = (TextView) view.findViewById(R.id.clientPosition);
			chooseThis = (TextView) view.findViewById(R.id.chooseThis);
			landevoOrderImg = (ImageView) view.findViewById(R.id.landevoOrderImg);
			orderDetail = view.findViewById(R.id.orderDetail);
			orderToConfirm = view.findViewById(R.id.orderToConfirm);
			orderType = view.findViewById(R.id.orderType);
			title = view.findViewById(R.id.title);
		}

	}

	public void setOnItemClickListener(MyOnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setOnItemLongClickListener(MyOnItemLongClickListener itemLongClickListener) {
		this.itemLongClickListener = itemLongClickListener;
	}

	/**
	 * Receives the item view and the holder's position at the moment of the click.
	 */
	public interface MyOnItemClickListener {
		void OnItemClickListener(View view, int position);
	}

	/**
	 * Same arguments as the click listener; the adapter returns true after the call, so the long
	 * press is consumed.
	 */
	public interface MyOnItemLongClickListener {
		void OnItemLongClickListener(View view, int position);
	}
}
