/*
 * Shows the photos saved for one order as a grid whose last cell is an add button that opens the
 * camera. Tapping add records the outer row index in PackageDetailListAdapter.positionRequest and
 * remembers the target file path. The result comes back through onActivityResult on this same
 * instance, which stores that path in the imgs table. Deleting a photo removes its table row and
 * file, then asks the outer adapter to rebind, which rebuilds this grid from the table.
 */
package com.landevo.android.rider.adapter.working;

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

public class TakePhotoGridViewAdapter extends BaseAdapter {
    /**
     * One entry per cell, and the last is the add button, so images needs at least Nums.size() - 1
     * entries.
     */
    private LinkedList<Integer> Nums = new LinkedList<>();
    private Activity activity;
    /**
     * Position of this grid's row in the outer package list, handed back through positionRequest.
     */
    private int index;
    int selectedId=-1;
    private String id;
    /**
     * Camera output target: a file Uri below API 24, otherwise the content Uri returned by
     * MediaStore.
     */
    private Uri imageUri;
    /**
     * Set on each add tap and read by onActivityResult, so the result has to reach the instance
     * that launched the camera.
     */
    private String pathTakePhoto;//拍照保存到相册中名
    private LinkedList<String> images = new LinkedList<>();//保存图片的路径
    Sqlite dbHelper;
    PackageDetailListAdapter packageDetailListAdapter;


    public TakePhotoGridViewAdapter(LinkedList<Integer> nums, String id, int index, LinkedList<String> imgs,  Activity context, PackageDetailListAdapter packageDetailListAdapter) {
        this.activity = context;
        this.id = id;
        this.index = index;
        this.Nums = nums;
        this.images=imgs;
        this.packageDetailListAdapter=packageDetailListAdapter;
        dbHelper = new Sqlite(activity);
    }


    @Override
    public int getCount() {
        return Nums != null ? Nums.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return Nums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.take_photo_grid_item, null);
            viewHolder.photo = (ImageView) convertView.findViewById(R.id.photo);
            viewHolder.addPhoto = convertView.findViewById(R.id.addPhoto);
            viewHolder.delete = convertView.findViewById(R.id.delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Only the last cell is the add button.
        if (position == Nums.size() - 1) {
            viewHolder.addPhoto.setVisibility(View.VISIBLE);
            viewHolder.photo.setVisibility(View.GONE);
            viewHolder.delete.setVisibility(View.GONE);
            viewHolder.addPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the camera starts, so the later rebind in
                    // PackageDetailListAdapter knows which row's grid should save the result.
                    PackageDetailListAdapter.positionRequest=index;

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // “android.media.action.IMAGE_CAPTURE”
                    intent.putExtra("position", index);
                    // 如果有可处理拍照的应用
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        //新建文件用来保存照片
                        File outputImage = new File(Environment.getExternalStorageDirectory(), "runner_image_" + System.currentTimeMillis() + ".jpg");
                        // 记录照片路径，拍照完成后存入本地数据库
                        pathTakePhoto = outputImage.toString();
                        //创建图片保存的路径
                        imageUri = Uri.fromFile(outputImage);

                        if (Build.VERSION.SDK_INT < 24) {//低于7.0
                            // 指定调用相机拍照后照片的储存路径,用于取得大图
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            activity.startActivityForResult(intent, 12);
                        } else {
                            ContentValues contentValues = new ContentValues(1);
                            String filePath = outputImage.getAbsolutePath();
                            contentValues.put(MediaStore.Images.Media.DATA, filePath);
                            imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            //添加权限
                            activity.grantUriPermission("com.runner.runner", imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            activity.startActivityForResult(intent, 12);
                        }
                    }
                }
            });
        } else {
            viewHolder.photo.setVisibility(View.VISIBLE);
            viewHolder.delete.setVisibility(View.VISIBLE);
            viewHolder.addPhoto.setVisibility(View.GONE);

            // Cells before the last map one to one onto images and load from the local file path.
            ImageLoader.getInstance().displayImage("file://"+images.get(position), viewHolder.photo);

            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    selectedId = position;
                    if(selectedId==position) {
                        selectedId=-1;
                        // Removes the table row first, then the file, then rebinds the outer list.
                        // The rebind rereads imgs and builds a new grid with one slot fewer, so
                        // this adapter's own lists are not edited.
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        String sql = "delete from imgs where orderId=? and imgUrl=?";
                        db.execSQL(sql, new Object[]{String.valueOf(id), String.valueOf(images.get(position))});
                        db.close();

                        final File outputImage = new File(images.get(position));
                        if (outputImage.exists()) {
                            outputImage.delete();
                        }
                        packageDetailListAdapter.notifyDataSetChanged();
                    }

                }
            });
        }

        return convertView;
    }


    public void onActivityResult(int requestCode, int resultCode, final Intent data,LinkedList<Integer> Nums) {
            // Acts only on an OK result for request 12. It asks the media scanner to index
            // imageUri, then stores pathTakePhoto for this order; that path is set only when this
            // instance's add button launched the camera.
            if (resultCode == Activity.RESULT_OK && requestCode == 12) {

                Intent intent = new Intent("com.android.camera.action.CROP");

                intent.setDataAndType(imageUri, "image/*");
                intent.putExtra("scale", true);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                Intent intentBc = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                intentBc.setData(imageUri);
                activity.sendBroadcast(intentBc);//这个广播的目的就是更新图库

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String sql = "insert into imgs(orderId,imgUrl) values(?,?)";

                db.execSQL(sql, new Object[]{String.valueOf(id), String.valueOf(pathTakePhoto)});
                db.close();
            }
    }

    class ViewHolder {
        private ImageView photo;
        public View addPhoto,delete;

    }

}
