/*
 * Shows today's packages in status TB_PICK, requested with the current latitude and longitude, as
 * a paged pull-to-refresh list, plus a scrolling text with counts of orders not yet packed. Every
 * fetch runs getData on a background thread; getData holds the fragment's monitor and a one-permit
 * semaphore, calls the package controller and posts 21 (replace) or 22 (append) to a
 * FragmentActivityHandler on the host MainActivity, and handle applies it. A ticker posts 23 each
 * second, and after the first message 32 a reloader posts 11 each minute, which handle turns into
 * a page-0 fetch. The flags loadingMore, refreshing and orderChoosing are shared between the UI
 * callbacks, handle and these threads.
 */
package com.landevo.android.rider.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.adapter.order.HomePageSendingListAdapter;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.data.constant.ActivityRequestCode;
import com.landevo.android.rider.tool.GenData;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.FragmentActivityHandler;
import com.landevo.android.rider.view.ScrollTextView;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link HomePage.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link HomePage#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomePage extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Created in onCreateView from the host cast to MainActivity; the adapter and every background
     * thread here post to it.
     */
    FragmentActivityHandler myHandler;

    XRecyclerView verticalList;

    HomePageSendingListAdapter homePageSendingListAdapter;

    /**
     * Shows the counts from message 78; hidden when the total is 0.
     */
    ScrollTextView unPacked;

    View view;

    View defaultSurface;

    final int SIZE = 10;

    /**
     * Written from background threads: refresh sets it to 0 and load-more increments it. Case 32
     * and loadData-style fetches read it without resetting it.
     */
    int PAGE = 0;

    /**
     * Set on the worker thread just before getData and cleared in handle after the spinner is
     * ended; volatile so the ticker's wait loop sees changes made on other threads.
     */
    volatile boolean loadingMore = false;

    volatile boolean refreshing = false;

    /**
     * True from message 20 until 12, 13 or 19; while true, the reloader waits an extra minute.
     */
    boolean orderChoosing = false;

    /**
     * The one-second ticker of the current view, ended in onDestroyView, and the reload loop that
     * the first 32 starts, ended in onDestroy.
     */
    Thread ticker;

    /**
     * Non-null once the reload loop was started; case 32 checks it so that only one loop is
     * created.
     */
    Thread reloader;

    /**
     * One permit, taken for the body of each getData call and given back after the result message
     * is posted.
     */
    private Semaphore semaphore = new Semaphore(1);

    /**
     * Set at the end of onCreateView; before that getData returns without posting and
     * checkWetherShowDefaultSurface does nothing.
     */
    private boolean isPrepared = false;
    private boolean isVisible = false;

    public HomePage() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomePage.
     */
    public static HomePage newInstance(String param1, String param2) {
        HomePage fragment = new HomePage();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a MainActivity, or this cast throws ClassCastException.
        myHandler = new FragmentActivityHandler((MainActivity)getActivity());
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_sending_home_page, container, false);
        defaultSurface = view.findViewById(R.id.defaultSurface);
        unPacked = (ScrollTextView) view.findViewById(R.id.unPacked);
        if (MainApplication.latitude == 0 && MainApplication.getLat() != -1){
            ToolBox.setPosition(getActivity(),MainApplication.getLat(),MainApplication.getLon());
        }
        verticalList = (XRecyclerView) view.findViewById(R.id.verticalList);
        LinkedList<PackageData> orderData = new LinkedList<>();
        homePageSendingListAdapter = new HomePageSendingListAdapter(getActivity(),orderData,myHandler);
        verticalList.setAdapter(homePageSendingListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        verticalList.setLayoutManager(layoutManager);
        verticalList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Work moves to a new thread because getData blocks on the network request and on
                // the monitor. Without a location fix, the spinner is ended at once with no toast.
                if (MainApplication.getLat() != -1){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PAGE = 0;
                            refreshing = true;
                            // The count request runs first on the same thread, so its message 78
                            // is posted before the list message 21.
                            getUnpackedOrderNumber();
                            getData(PAGE,SIZE,false,""+MainApplication.getLat(),""+MainApplication.getLon());
                        }
                    }).start();

                }else {
                    verticalList.refreshComplete();
                }
            }

            @Override
            public void onLoadMore() {
                if (MainApplication.getLat() != -1){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // PAGE is advanced only when a location fix exists, so a missing fix
                            // does not skip a page.
                            PAGE++;
                            loadingMore = true;
                            getData(PAGE,SIZE,true,""+MainApplication.getLat(),""+MainApplication.getLon());
                        }
                    }).start();
                }else {
                    verticalList.loadMoreComplete();
                }

            }
        });
        // Every second, while no refresh or load is running, ask for the list's expiry state to be updated
        ticker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // An interrupt from onDestroyView ends the thread: sleep throws
                    // InterruptedException, even when the flag was set while the thread was
                    // spinning, and run returns.
                    try {
                        while (loadingMore || refreshing) ;
                        Thread.sleep(1000);
                        Message message = new Message();
                        message.what = 23;
                        myHandler.sendMessage(message);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
        ticker.start();

        isPrepared = true;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each onCreateView starts a new ticker, so this view's ticker is stopped along with the
        // view.
        ticker.interrupt();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if no message 32 ever arrived; interrupting it ends the reload loop.
        if (reloader != null){
            reloader.interrupt();
        }
    }

    public void updatePrediction(boolean whetherClose,float alpha){
        // Hands the close flag and alpha straight to the scrolling text view.
        unPacked.setDrawingController(whetherClose, alpha);
    }

    public boolean getPredictionVisibility(){
        // True only while the unpacked-count text is VISIBLE; message 78 hides it when the total
        // is 0.
        return unPacked.getVisibility() == View.VISIBLE;
    }

    /**
     * Runs on the caller's background thread. It posts 78 with total, girlCount and otherCount;
     * when the result is null, or a key is missing and JSONException is thrown, nothing is posted
     * and the text keeps its last state.
     */
    private void getUnpackedOrderNumber(){
        JSONObject orderCount = MainApplication.orderController.countUnPackedOrder();
        if (orderCount != null){
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("count",orderCount.getInt("total"));
                bundle.putInt("girlCount",orderCount.getInt("girlCount"));
                bundle.putInt("otherCount",orderCount.getInt("otherCount"));
                Message message = new Message();
                message.setData(bundle);
                message.what = 78;
                myHandler.sendMessage(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void getData(int page, int size, final boolean wetherAppend, String latitude, String longtitude){
        // Fetches come from many threads (refresh, load-more, 11, 32, activity result); the
        // monitor makes each wait for the one before it.
        synchronized (this){
            if (!isPrepared){
                return;
            }
            try {
                semaphore.acquire();
                LinkedList<String> packageStatusList = new LinkedList<>();
                packageStatusList.add("TB_PICK");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                Date date = new Date(System.currentTimeMillis());
                String today = simpleDateFormat.format(date);

                // Unlike the finished list, the location strings and the true flag are passed on
                // to the request; the same day is used as both bounds.
                Object[] data = MainApplication.packageController.getPackageList(packageStatusList,2000,page,size,today,today,latitude,longtitude,true,"");
                LinkedList<PackageData> orderData = new LinkedList<>();
                // A null result leaves orderData empty, so a replace clears the adapter; e.g. an
                // empty 21 sets no rows and the empty view becomes VISIBLE.
                if (data != null){
                    for (int t = 0; t < ((JSONArray) data[0]).length(); t++) {
                        try {
                            orderData.add(GenData.GenPackageData(((JSONArray) data[0]).getJSONObject(t)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Message msg = new Message();
                // The append flag picks the code: 22 appends in handle, 21 replaces.
                if (wetherAppend){
                    msg.what = 22;
                }else {
                    msg.what = 21;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("data",orderData);
                msg.setData(bundle);
                myHandler.sendMessage(msg);
                semaphore.release();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches on msg.what; codes not listed are ignored.
     */
    public void handle(Message msg){
        switch (msg.what){
            // Posted by the reloader each minute. It fetches page 0 without setting refreshing, so
            // no spinner is involved; without a fix it only shows a toast.
            case 11:{
                if(MainApplication.getLat() != -1){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PAGE = 0;
                            getData(PAGE,SIZE,false,""+MainApplication.getLat(),""+MainApplication.getLon());
                        }
                    }).start();
                }else {
                    Toast.makeText(getContext(),"定位失败",Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Expiry is re-checked before the redraw. The refresh spinner is ended only when
            // refreshing is set, because 21 also results from 11, 32 and activity-result fetches,
            // which start no spinner.
            case 21:{
                Bundle newData = msg.getData();
                homePageSendingListAdapter.setData((LinkedList<PackageData>) newData.get("data"));
                homePageSendingListAdapter.checkExpir();
                homePageSendingListAdapter.notifyDataSetChanged();
                if (refreshing){
                    verticalList.refreshComplete();
                    refreshing = false;
                }
                checkWetherShowDefaultSurface();

                break;
            }
            // Same as 21 but appends the rows, and ends the load-more spinner only when
            // loadingMore is set.
            case 22:{
                Bundle newData = msg.getData();
                homePageSendingListAdapter.addData((LinkedList<PackageData>) newData.get("data"));
                homePageSendingListAdapter.checkExpir();
                homePageSendingListAdapter.notifyDataSetChanged();
                if (loadingMore){
                    verticalList.loadMoreComplete();
                    loadingMore = false;
                }
                Log.i("SENDINGFOOD","205934");
                checkWetherShowDefaultSurface();
                break;
            }
            // The ticker's once-a-second redraw after the adapter's expiry check.
            case 23:{
                homePageSendingListAdapter.checkExpir();
                homePageSendingListAdapter.notifyDataSetChanged();
                checkWetherShowDefaultSurface();
                break;
            }
            // Fetches at the current PAGE. The first 32 received also starts the reload loop.
            case 32: {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getData(PAGE,SIZE,false,""+MainApplication.getLat(),""+MainApplication.getLon());
                    }
                }).start();
                if (reloader != null){
                    break;
                }
                // Request a reload every minute, waiting one more minute if the user is busy
                reloader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (true){
                                // The wait is at most two minutes: if the user is still busy after
                                // the second minute, 11 is posted anyway.
                                Thread.sleep(60000);
                                if (loadingMore || refreshing || orderChoosing)
                                    Thread.sleep(60000);
                                Message message = new Message();
                                message.what = 11;
                                myHandler.sendMessage(message);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                });
                reloader.start();

                break;
            }
            // Removes the row at the bundle's "position", refreshes the empty view and ends the
            // choosing state.
            case 12:{
                Bundle bundle = msg.getData();
                homePageSendingListAdapter.deleteItem(bundle.getInt("position"));
                checkWetherShowDefaultSurface();
                orderChoosing = false;
                break;
            }
            case 13:{
                orderChoosing = false;
                break;
            }
            case 19:{
                orderChoosing = false;
                break;
            }
            // Marks a choice in progress, which delays the next reloader request; 12, 13 and 19
            // end it.
            case 20:{
                orderChoosing = true;
                break;
            }
            // Builds two lines separated by a blank line, first for girlCount, then for
            // otherCount; each shows its number, or a fixed no-orders wording when it is 0. E.g.
            // girlCount 2 and otherCount 0 give a line with 2 and a zero-wording line.
            case 78:{
                int totalCount = msg.getData().getInt("count");
                if (totalCount == 0){
                    unPacked.setVisibility(View.GONE);
                }else {
                    int girlCount = msg.getData().getInt("girlCount");
                    int otherCount = msg.getData().getInt("otherCount");
                    String info = "";
                    if (girlCount == 0)
                        info = info + "待发包订单预告：女生上楼订单暂无\n\n";
                    else
                        info = info + "待发包订单预告：女生上楼订单" + girlCount + "单\n\n";
                    if (otherCount == 0)
                        info = info + "待发包订单预告：其他订单暂无";
                    else
                        info = info + "待发包订单预告：其他订单" + otherCount + "单";

                    unPacked.setText(info);
                    unPacked.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnFragmentInteractionListener makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-applies the empty-view rule each time the fragment starts.
        checkWetherShowDefaultSurface();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        checkWetherShowDefaultSurface();
    }

    /**
     * Unlike the finished list, this only toggles the empty view from the current item count and
     * starts no fetch; hidden fragments never show it.
     */
    public void checkWetherShowDefaultSurface(){
        if (isPrepared){
            if (getUserVisibleHint()){
                if (homePageSendingListAdapter.getItemCount() > 0){
                    defaultSurface.setVisibility(View.GONE);
                }else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }
            }else {
                defaultSurface.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only BIZ_CHOOSE with RESULT_OK acts: it starts a page-0 replace on a new thread, or
        // shows a toast without a location fix. Other codes are ignored.
        switch (requestCode) {
            case ActivityRequestCode.BIZ_CHOOSE:
                switch (resultCode) {
                    case Activity.RESULT_OK:{
                        if (MainApplication.getLat() != -1){
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    PAGE = 0;
                                    getData(PAGE,SIZE,false,""+MainApplication.getLat(),""+MainApplication.getLon());
                                }
                            }).start();
                        }else {
                            Toast.makeText(getActivity(),"定位失败",Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
        }
    }
}
