/*
 * A deprecated grid adapter that copies an Integer array into a list and reports the list's size,
 * its items and their positions as ids. getView inflates home_page_order_gridview_item only when
 * no recycled view is passed in. It stores a ViewHolder in the view's tag and returns the view.
 */
package com.landevo.android.rider.adapter.homepage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landevo.android.rider.R;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class HomePageOrderingGridAdapter extends BaseAdapter {
    private List<Integer> Nums = new ArrayList<Integer>();//数据
    private Context context;

    /**
     * Copies each array element in order. A null array throws NullPointerException.
     */
    public HomePageOrderingGridAdapter(Integer[] Nums,Context context){//1.有参构造方法

        this.context=context;
        for (int i=0;i<Nums.length;i++) {
            this.Nums.add(Nums[i]);
        }
    }
    //2.重写getCount()方法，返回数据数量
    public int getCount() {
        return Nums!=null?Nums.size():0;
    }

    //3.重写getItem(int position)方法，返回指定下标的数据
    public Object getItem(int position) {
        return Nums.get(position);
    }

    //4.重写getItemId(int position)方法
    public long getItemId(int position) {
        // The item id is just the position, so ids change when items shift.
        return position;
    }

    //5.重写getView(int position, View convertView, ViewGroup parent)方法，填装数据到指定视图并返回
    public View getView(int position, View convertView, ViewGroup parent) {//用ViewHolder类并加入标记，可以加快UI加载速度
        ViewHolder viewHolder=null;//convertView可以理解为“半成品”页面
        // A recycled view already carries its ViewHolder in the tag, so inflation happens only for
        // new cells.
        if (convertView==null) {//用这样的方法加上标记可以加快加载速度
            viewHolder=new ViewHolder();
            convertView= LayoutInflater.from(context).inflate(R.layout.home_page_order_gridview_item, null);//可以加载布局，并且获取该布局
            convertView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder) convertView.getTag();
        }

        return convertView;
    }

    //ViewHolder内部类，定义组件，相当于动态生成的java类，用于做标记，因为内部类，方面获取组件并设置
    class ViewHolder{
        public ImageView image;
        public TextView title;
    }
}
