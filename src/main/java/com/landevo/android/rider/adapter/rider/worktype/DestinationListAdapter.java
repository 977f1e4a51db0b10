/*
 * Backs a RecyclerView list of destinations the user can tick, keeping ticked rows at the top and
 * a footer row at the end. Each DestinationData is wrapped in a ChosenDestinationData with a
 * checked flag, and a null entry after them stands for the footer, which onBindViewHolder shows in
 * place of a destination. Tapping a row's choose view ticks it and moves it to the front, tapping
 * chooseThis unticks it and moves it below the ticked rows, and chooseNum counts the ticks.
 * getDestinationIds reads the ticked ids, and MyFilter narrows the rows by name while keeping the
 * footer, swapping in the list the adapter shows.
 */
package com.landevo.android.rider.adapter.rider.worktype;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.data.ChosenDestinationData;
import com.landevo.android.rider.data.DestinationData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class DestinationListAdapter extends RecyclerView.Adapter<DestinationListAdapter.ViewHolder> implements Filterable{
    private LayoutInflater mInflater;
    /**
     * Rows in display order: ticked rows, then unticked ones, then the null footer. Filtering
     * replaces this reference with its result list, so later clicks reorder that list rather than
     * the one the filter searches, unless the constraint was empty and the result is that same
     * list.
     */
    private List<ChosenDestinationData> mDatas = new ArrayList<ChosenDestinationData>();
    /**
     * Each click sets this to the clicked row's position, and it goes back to -1 once the click is
     * handled.
     */
    private int selectItemId = -1;
    private int likeId = -1;
    /**
     * Number of rows ticked through the choose view; its click handler caps it at 5, and reset and
     * setData set it back to 0.
     */
    private int chooseNum = 0;
    private MyFilter filter = null;
    Context context;
    Handler handler;

    /**
     * Every destination starts unticked, and the trailing null is the footer row that every other
     * method skips or keeps. The handler is used only by the filter, to post a message.
     */
    public DestinationListAdapter(Context context, List<DestinationData> mDatas,Handler handler) {
        mInflater = LayoutInflater.from(context);
        for(int i = 0; i< mDatas.size(); i++){
            DestinationData destinationData = mDatas.get(i);
            ChosenDestinationData chosenDestinationData= new ChosenDestinationData();
            chosenDestinationData.destinationData = destinationData;
            chosenDestinationData.checked = false;
            this.mDatas.add(chosenDestinationData);
        }
        chooseNum = 0;
        this.mDatas.add(null);
        this.context = context;
        this.handler = handler;
    }

    /**
     * Every row is reset to unchecked and the count to zero; this does not notify the adapter, so
     * the caller has to. The filter is dropped, so the next one searches the new rows.
     */
    public void setData(LinkedList<DestinationData> datas) {
        mDatas.clear();
        for(int i = 0; i< datas.size(); i++){
            DestinationData destinationData = datas.get(i);
            ChosenDestinationData chosenDestinationData= new ChosenDestinationData();
            chosenDestinationData.destinationData = destinationData;
            chosenDestinationData.checked = false;
            mDatas.add(chosenDestinationData);
        }
        chooseNum = 0;
        mDatas.add(null);
        filter = null;
    }
    /**
     * Unticks every row in place without moving it, so formerly ticked rows stay at the top until
     * they are moved; notifies the view itself.
     */
    public void reset(){
        for(int i = 0; i< mDatas.size(); i++){
            if(mDatas.get(i) != null && mDatas.get(i).checked){
                mDatas.get(i).checked = false;
            }
        }
        chooseNum = 0;
        notifyDataSetChanged();
    }

    /**
     * Walks forward and pulls each ticked row to index 0. The rows ahead of it shift down one
     * place, so the loop still reaches each later row once, but ticked rows end up reversed: [A,
     * ticked B, ticked C, footer] becomes [B, A, C, footer] and then [C, B, A, footer].
     */
    public void reshow(){
        for(int i = 0; i< mDatas.size(); i++){
            if(mDatas.get(i) != null && mDatas.get(i).checked){
                ChosenDestinationData tmpChosenDestinationData = mDatas.get(i);
                mDatas.remove(i);
                mDatas.add(0,tmpChosenDestinationData);
            }
        }
        notifyDataSetChanged();
    }

    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.destination_list_item, viewGroup, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(final ViewHolder myViewHolder, final int position) {
        // The footer uses the same layout with only its foot view shown.
        if(mDatas.get(position) == null){
            myViewHolder.oneDestination.setVisibility(View.GONE);
            myViewHolder.foot.setVisibility(View.VISIBLE);
        }else {
            myViewHolder.oneDestination.setVisibility(View.VISIBLE);
            myViewHolder.foot.setVisibility(View.GONE);
            myViewHolder.name.setText(mDatas.get(position).destinationData.name);
            myViewHolder.address.setText(mDatas.get(position).destinationData.address);
            // Both views are set on each branch because a recycled holder keeps the visibility
            // left by the row it showed last.
            if(mDatas.get(position).checked){
                myViewHolder.chooseThis.setVisibility(View.VISIBLE);
                myViewHolder.choose.setVisibility(View.GONE);
            }else {
                myViewHolder.chooseThis.setVisibility(View.GONE);
                myViewHolder.choose.setVisibility(View.VISIBLE);
            }
            // The position is captured at bind time; the notifyDataSetChanged after each change
            // rebinds rows, so the listeners get the new positions.
            myViewHolder.choose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setSelectItem(position);
                    if (position == selectItemId) {
                        // A sixth tick is refused: the row stays where it is and only the
                        // selection is cleared. Example: choosing C in [A, B, C, footer] gives [C,
                        // A, B, footer] with chooseNum 1.
                        if(chooseNum < 5) {
                            mDatas.get(position).checked = true;
                            ChosenDestinationData tmpChosenDestinationData = mDatas.get(position);
                            mDatas.remove(position);
                            mDatas.add(0, tmpChosenDestinationData);
                            chooseNum++;
                        }
                        setSelectItem(-1);
                        notifyDataSetChanged();
                    }

                }
            });
            myViewHolder.chooseThis.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setSelectItem(position);
                    if (position == selectItemId) {
                            mDatas.get(position).checked = false;
                            chooseNum--;
                            ChosenDestinationData tmpChosenDestinationData = mDatas.get(position);
                            mDatas.remove(position);
                            boolean inserted = false;
                            // Reinserts the row just before the first unticked row, which is right
                            // after the remaining ticked ones: unticking C in [C, D, A, footer]
                            // with C and D ticked leaves [D, A, footer], then inserts C at index 1
                            // to give [D, C, A, footer].
                            for(int i = 0;i< mDatas.size();i++){
                                if(mDatas.get(i) != null && mDatas.get(i).checked == false){
                                    mDatas.add(i, tmpChosenDestinationData);
                                    inserted = true;
                                    break;
                                }
                            }
                            // No unchecked item left: put it back just before the footer
                            if (!inserted) {
                                int footIndex = mDatas.indexOf(null);
                                mDatas.add(footIndex >= 0 ? footIndex : mDatas.size(), tmpChosenDestinationData);
                            }
                        setSelectItem(-1);
                        notifyDataSetChanged();
                    }

                }
            });
        }
        // Whole-row listeners are attached only if they were set before binding, and they report
        // the holder's position at click time rather than the captured one.
        if (itemClickListener != null) {
            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    itemClickListener.OnItemClickListener(myViewHolder.itemView, myViewHolder.getPosition());
                }
            });
        }
        if (itemLongClickListener != null) {
            myViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    itemLongClickListener.OnItemLongClickListener(myViewHolder.itemView, myViewHolder.getPosition());
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the footer, so a list built from no destinations still has one row.
        return mDatas != null ? mDatas.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View foot;
        View oneDestination;
        View choose;
        View chooseThis;
        TextView name;
        TextView address;


        public ViewHolder(View view) {
            super(view);
            foot = view.findViewById(R.id.foot);
            oneDestination = view.findViewById(R.id.oneDestination);
            choose = view.findViewById(R.id.choose);
            chooseThis = view.findViewById(R.id.chooseThis);
            name = (TextView) view.findViewById(R.id.name);
            address = (TextView) view.findViewById(R.id.address);
        }
    }
    public void setSelectItem(int selectItem) {
        selectItemId = selectItem;
    }
    public int getLikeId() {
        return likeId;
    }

    public void setLikeId(int likeId) {
        this.likeId = likeId;
    }

    /**
     * Collects the ids of ticked rows in display order and skips the footer; the array is empty
     * when nothing is ticked.
     */
    public JSONArray getDestinationIds() {
        JSONArray destinationIds = new JSONArray();
        for(int i = 0; i < mDatas.size(); i++){
            if(mDatas.get(i) != null && mDatas.get(i).checked) {
                destinationIds.put(mDatas.get(i).destinationData.id);
            }
        }
        return destinationIds;
    }
    private MyOnItemClickListener itemClickListener;
    private MyOnItemLongClickListener itemLongClickListener;

    public void setOnItemClickListener(MyOnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(MyOnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public interface MyOnItemClickListener {
        void OnItemClickListener(View view, int pos);
    }

    public interface MyOnItemLongClickListener {
        void OnItemLongClickListener(View view, int pos);
    }

    /**
     * Built on the list held at that moment and kept until setData. Lists that later filtering
     * puts into mDatas do not change what the filter searches.
     */
    public Filter getFilter() {
        if(filter == null)
            filter = new MyFilter(mDatas);
        return filter;
    }

    /**
     * Searches the list it was built on by destination name and hands the matches to the adapter
     * as its new rows.
     */
    class MyFilter extends Filter {
        private List<ChosenDestinationData> original = new ArrayList<ChosenDestinationData>();

        public MyFilter(List<ChosenDestinationData> list) {
            original = list;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // An empty constraint returns the searched list itself, so mDatas becomes that same
            // list again.
            if (TextUtils.isEmpty(constraint)) {
                results.values = original;
                results.count = original.size();
            }
            else
            {
                List<ChosenDestinationData> mList= new ArrayList<ChosenDestinationData>();
                for (int i = 0; i < original.size(); i++)
                {
                    // The footer always passes, so every filtered list still ends with a footer
                    // row.
                    if(original.get(i) != null) {
                        String s = original.get(i).destinationData.name;
                        // Case-insensitive substring match after trimming both sides: the
                        // constraint "park " keeps a row named " Central Park", since "central
                        // park" contains "park".
                        if (s.trim().toLowerCase().contains(constraint.toString().trim().toLowerCase()))
                            mList.add(original.get(i));
                    }else{
                        mList.add(original.get(i));
                    }
                }
                results.values = mList;
                results.count = mList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mDatas = (List<ChosenDestinationData>)results.values;
            notifyDataSetChanged();
            // Equal sizes mean nothing was filtered out, as with an empty constraint or when every
            // name matches; only then does message 75 go to the handler given to the constructor.
            if(mDatas.size() == original.size()){
                Message message = new Message();
                message.what=75;
                handler.sendMessage(message);
            }
        }
    }
}
