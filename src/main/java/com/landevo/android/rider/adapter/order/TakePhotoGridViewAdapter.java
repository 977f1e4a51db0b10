/*
 * Shows one order's photos as a grid whose last cell adds a photo. Every other cell loads its path
 * from images through ImageLoader and offers a delete, which removes the imgs row and the file and
 * then asks the parent PackageDetailListAdapter to refresh. The add cell records this adapter's
 * index in PackageDetailListAdapter.positionRequest and starts the camera with request code 12. It
 * writes to a new file whose path is kept in pathTakePhoto, and onActivityResult later stores that
 * path under the order id. images must hold an entry for every position before the last one in
 * nums.
 */
package com.landevo.android.rider.adapter.order;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.tool.database.Sqlite;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.LinkedList;

/**
 * This package's version of adapter.working.TakePhotoGridViewAdapter: the photos of one order
 * followed by one add-photo cell. It reports the row that started the camera to this package's
 * PackageDetailListAdapter, which hands the result back through onActivityResult.
 */
public class TakePhotoGridViewAdapter extends BaseAdapter {
	private LinkedList<Integer> nums;
	private LinkedList<String> images;
	private String id;
	private int index;
	private Activity activity;
	/**
	 * Set each time the camera is started, and passed as the capture's EXTRA_OUTPUT target.
	 */
	private Uri imageUri;
	/**
	 * Path of the last requested photo; starting the camera again before the result arrives
	 * replaces it.
	 */
	private String pathTakePhoto;
	Sqlite dbHelper;
	PackageDetailListAdapter packageDetailListAdapter;

	public TakePhotoGridViewAdapter(LinkedList<Integer> nums, String id, int index, LinkedList<String> imgs,
			Activity context, PackageDetailListAdapter packageDetailListAdapter) {
		this.nums = nums;
		this.id = id;
		this.index = index;
		this.images = imgs;
		this.activity = context;
		this.packageDetailListAdapter = packageDetailListAdapter;
		dbHelper = new Sqlite(activity);
	}

	@Override
	public int getCount() {
		return nums != null ? nums.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return nums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(activity).inflate(R.layout.take_photo_grid_item, null);
			viewHolder.photo = (ImageView) view.findViewById(R.id.photo);
			viewHolder.addPhoto = view.findViewById(R.id.addPhoto);
			viewHolder.delete = view.findViewById(R.id.delete);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// The last cell is the add button.
		if (position == nums.size() - 1) {
			viewHolder.addPhoto.setVisibility(View.VISIBLE);
			viewHolder.photo.setVisibility(View.GONE);
			viewHolder.delete.setVisibility(View.GONE);
			viewHolder.addPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Written before the camera starts, so the list adapter knows which row's grid
					// will receive the result.
					PackageDetailListAdapter.positionRequest = index;
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// When no app handles ACTION_IMAGE_CAPTURE nothing starts, but positionRequest
					// stays set.
					if (intent.resolveActivity(activity.getPackageManager()) != null) {
						File outputImage = new File(Environment.getExternalStorageDirectory(),
								"runner_image_" + System.currentTimeMillis() + ".jpg");
						pathTakePhoto = outputImage.toString();
						if (Build.VERSION.SDK_INT < 24) {
							imageUri = Uri.fromFile(outputImage);
						} else {
							ContentValues contentValues = new ContentValues(1);
							contentValues.put(MediaStore.Images.Media.DATA, outputImage.getAbsolutePath());
							imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						// Request code 12 is the one PackageDetail and PackageDetailListAdapter pass on.
						activity.startActivityForResult(intent, 12);
					}
				}
			});
		} else {
			viewHolder.photo.setVisibility(View.VISIBLE);
			viewHolder.delete.setVisibility(View.VISIBLE);
			viewHolder.addPhoto.setVisibility(View.GONE);

			ImageLoader.getInstance().displayImage("file://" + images.get(position), viewHolder.photo);

			viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					// Both values are bound as parameters, and id with the path selects the rows,
					// so every duplicate row with that path is removed.
					db.execSQL("delete from imgs where orderId=? and imgUrl=?",
							new Object[] { String.valueOf(id), String.valueOf(images.get(position)) });
					db.close();
					// The row goes first; File.delete returns false rather than throwing if the
					// file is already gone.
					new File(images.get(position)).delete();
					// The parent re-reads imgs and rebuilds this grid without the entry.
					packageDetailListAdapter.notifyDataSetChanged();
				}
			});
		}
		return view;
	}

	/**
	 * Saves the captured photo's path under this order in imgs. Only the adapter that started the
	 * camera knows the path.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, LinkedList<Integer> nums) {
		// A cancelled capture or any other request code leaves imgs unchanged.
		if (resultCode == Activity.RESULT_OK && requestCode == 12) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL("insert into imgs(orderId,imgUrl) values(?,?)",
					new Object[] { String.valueOf(id), String.valueOf(pathTakePhoto) });
			db.close();
		}
	}

	class ViewHolder {
		private ImageView photo;
		private View addPhoto, delete;
	}
}
