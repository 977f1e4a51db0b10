/*
 * Shows the rider's in-progress orders (statuses PICKED_UP and ACCEPT, dated today) in a
 * pull-to-refresh list and keeps that list current. Refresh, load-more, visibility changes,
 * onResume, loadData and refreshData all go through getData. getData fetches on a worker thread
 * and posts the rows as a Message to the activity's handler, and handle() then replaces or appends
 * the adapter data and toggles the empty-state view. A separate ticker thread posts a message once
 * a second, and handle() answers it by redrawing the list. Each fetch first needs a location fix
 * from MainApplication, and PAGE is the page cursor these paths share.
 */
package com.landevo.android.rider.fragment.contents.SendingFoodFragments;

import android.content.Context;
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

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseFragmentActivity;
import com.landevo.android.rider.adapter.homepage.OnGoingOrderListAdpater;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.tool.GenData;
import com.landevo.android.rider.tool.handler.FragmentActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class SendingOrder extends Fragment {
    private View view;

    /**
     * Wraps the host activity; the fetch threads and the ticker only send messages through it and
     * never touch views directly.
     */
    private FragmentActivityHandler fragmentActivityHandler;

    private XRecyclerView orderList;
    private OnGoingOrderListAdpater onGoingOrderListAdpater;
    private View defaultSurface;

    /**
     * SIZE rows are requested per page. PAGE is zero-based: the refresh paths reset it to 0 and
     * load-more increments it, so a refresh followed by two load-mores asks for pages 0, 1 and 2,
     * each of size 10.
     */
    final int SIZE = 10;
    int PAGE = 0;

    private OnFragmentInteractionListener mListener;

    /**
     * Set to false only once loadData has started a fetch with a location fix; without a fix it
     * stays true, so the next loadData tries again.
     */
    private boolean wetherFirst = true;

    /**
     * The one-second tick thread of the current view, ended in onDestroyView.
     */
    private Thread ticker;

    public SendingOrder() {
        // Required empty public constructor
    }

    /**
     * Both strings go into the argument Bundle under ARG_PARAM1 and ARG_PARAM2, and onCreate
     * copies them back into mParam1 and mParam2.
     */
    public static SendingOrder newInstance(String param1, String param2) {
        SendingOrder fragment = new SendingOrder();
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

    private String mParam1;
    private String mParam2;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_on_going_order, container, false);
        // The empty-state view, shown only while the adapter holds no rows.
        defaultSurface = view.findViewById(R.id.defaultSurface);
        // The cast means the host must be a BaseFragmentActivity, or creating the view throws
        // ClassCastException.
        fragmentActivityHandler = new FragmentActivityHandler((BaseFragmentActivity) getActivity());

        {
            orderList = (XRecyclerView) view.findViewById(R.id.orderList);
            LinkedList<PackageData> data = new LinkedList<>();
            // The adapter starts with an empty list and shares the fragment's handler.
            onGoingOrderListAdpater = new OnGoingOrderListAdpater(getActivity(), data, fragmentActivityHandler);
            orderList.setAdapter(onGoingOrderListAdpater);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            orderList.setLayoutManager(layoutManager);

            orderList.setLoadingListener(new XRecyclerView.LoadingListener() {
                @Override
                public void onRefresh() {
                    // A latitude of -1 means there is no location fix. Nothing is fetched; a toast
                    // is shown and the refresh is ended.
                    if (MainApplication.getLat() != -1) {
                        PAGE = 0;
                        getData(PAGE, SIZE, false, ""+MainApplication.getLat(), ""+MainApplication.getLon());
                    }
                    else{
                        Toast.makeText(getContext(), "定位失败", Toast.LENGTH_SHORT).show();
                        orderList.refreshComplete();
                    }
                }

                @Override
                public void onLoadMore() {
                    if (MainApplication.getLat() != -1) {
                        // PAGE is advanced before the fetch, so the first load-more after a
                        // refresh requests page 1.
                        PAGE++;
                        getData(PAGE, SIZE, true, ""+MainApplication.getLat(), ""+MainApplication.getLon());
                    }
                    else{
                        Toast.makeText(getContext(), "定位失败", Toast.LENGTH_SHORT).show();
                        // Ends the load-more started by the list, just as handle() does when rows
                        // do arrive.
                        orderList.loadMoreComplete();
                    }
                }
            });
        }

        // Ticks once a second so the adapter can refresh its rows
        ticker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until the thread is interrupted.
                while (true) {
                    try {
                        Thread.sleep(1000);
                        Message message = new Message();
                        message.what = MessageWhat.ON_GOING_SHOW_LEFT_TIME_EVERY_SECOND;
                        fragmentActivityHandler.sendMessage(message);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Returning ends the ticker. An interrupt that arrives outside sleep
                        // leaves the flag set, so the next sleep throws at once and the thread
                        // still stops.
                        return;
                    }
                }
            }
        });
        ticker.start();

        // Marks the views as created. checkWetherShowDefaultSurface does nothing until this is
        // set, because setUserVisibleHint can be called before onCreateView.
        isPrepared = true;

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        checkWetherShowDefaultSurface();
    }

    /**
     * When the fragment is visible, this starts a page-0 fetch and sets the empty view from the
     * current item count. Because the fetch is asynchronous, that count is the count of the rows
     * already held, and handle() sets the view again once the new rows arrive. When the fragment
     * is hidden, the empty view is hidden too.
     */
    public void checkWetherShowDefaultSurface() {
        if (isPrepared) {
            if (getUserVisibleHint()) {
                if (MainApplication.getLat() != -1) {
                    PAGE = 0;
                    getData(PAGE, SIZE, false, ""+MainApplication.getLat(), ""+MainApplication.getLon());
                }
                else{
                    Toast.makeText(getActivity(), "定位失败", Toast.LENGTH_SHORT).show();
                }

                if (onGoingOrderListAdpater.getItemCount() > 0) {
                    defaultSurface.setVisibility(View.GONE);
                } else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }
            } else {
                defaultSurface.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("ONGOING", "onResume");
        checkWetherShowDefaultSurface();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Interrupting stops the ticker of this view; the next onCreateView starts a new one.
        ticker.interrupt();
    }

    /**
     * Fetches at most once per instance, and uses the current PAGE without resetting it.
     */
    public void loadData() {
        if (wetherFirst) {
            if (MainApplication.getLat() != -1) {
                getData(PAGE, SIZE, false, ""+MainApplication.getLat(), ""+MainApplication.getLon());
                wetherFirst = false;
            }
            else{
                Toast.makeText(getActivity(), "定位失败", Toast.LENGTH_SHORT).show();
            }

        }
    }

    private boolean isPrepared = false;

    /**
     * Runs the request on a new thread and posts the rows back through the handler, so views
     * change only in handle(). wetherAppend picks the code: ON_GOING_LOAD_MORE_DATA appends, ON_GOING_FRESH_DATA replaces.
     */
    private void getData(int page, int size, boolean wetherAppend, String latitude, String longitude) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only packages in these two statuses are requested.
                LinkedList<String> packageStatusList = new LinkedList<>();
                packageStatusList.add("PICKED_UP");
                packageStatusList.add("ACCEPT");
                // Today's date, formatted as yyyyMMdd, is used as both the start and the end of
                // the range, which limits the request to one day.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                Date date = new Date(System.currentTimeMillis());
                String today = simpleDateFormat.format(date);


                // The call blocks this worker thread, not the UI thread; the remaining arguments
                // are passed exactly as written.
                Object[] data = MainApplication.packageController.getPackageList(packageStatusList, 2000, page, size,
                        today, today, latitude, longitude,false, "");

                LinkedList<PackageData> orderData = new LinkedList<PackageData>();

                // A null result leaves orderData empty. On a refresh this clears the adapter, and
                // handle() then shows the empty view.
                if(data!=null){
                    for(int i = 0;i < ((JSONArray)data[0]).length();i++){
                        try {
                            // The first element of the result is read as a JSONArray of package
                            // objects. A row that fails to parse is logged and skipped, and the
                            // other rows are kept.
                            orderData.add(GenData.GenPackageData(((JSONArray)data[0]).getJSONObject(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }



                Message msg = new Message();
                if (wetherAppend)
                    msg.what = MessageWhat.ON_GOING_LOAD_MORE_DATA;
                else
                    msg.what = MessageWhat.ON_GOING_FRESH_DATA;

                Bundle bundle = new Bundle();
                // The key "data" must match the key handle() reads from the Bundle.
                bundle.putSerializable("data", orderData);

                msg.setData(bundle);

                fragmentActivityHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Acts on the three message codes posted by getData and the ticker; any other code is ignored.
     */
    public void handle(Message msg) {
        switch (msg.what) {
            case MessageWhat.ON_GOING_FRESH_DATA: {
                Bundle newData = msg.getData();
                // Replaces every row with the fetched page.
                onGoingOrderListAdpater.setData((LinkedList<PackageData>) newData.get("data"));
                onGoingOrderListAdpater.notifyDataSetChanged();
                orderList.refreshComplete();
                if (onGoingOrderListAdpater.getItemCount() > 0) {
                    defaultSurface.setVisibility(View.GONE);
                } else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }
            }
            break;
            case MessageWhat.ON_GOING_LOAD_MORE_DATA: {
                Bundle newData = msg.getData();
                // Appends the fetched page. An empty page leaves the rows as they were and only
                // ends the load-more.
                onGoingOrderListAdpater.addData((LinkedList<PackageData>) newData.get("data"));
                onGoingOrderListAdpater.notifyDataSetChanged();
                orderList.loadMoreComplete();
                if (onGoingOrderListAdpater.getItemCount() > 0) {
                    defaultSurface.setVisibility(View.GONE);
                } else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }
                break;
            }
            case MessageWhat.ON_GOING_SHOW_LEFT_TIME_EVERY_SECOND:
                // Redraws the rows without changing the data.
                onGoingOrderListAdpater.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Resets to page 0 and fetches. Without a location fix it only shows the toast.
     */
    public void refreshData() {
        if (MainApplication.getLat() != -1) {
            PAGE = 0;
            getData(PAGE, SIZE, false, ""+MainApplication.getLat(), ""+MainApplication.getLon());
        }
        else{
            Toast.makeText(getActivity(), "定位失败", Toast.LENGTH_SHORT).show();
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
        // The host context must implement OnFragmentInteractionListener, or attaching throws a
        // RuntimeException that names the context.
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
        // Cleared so that onButtonPressed does nothing after detach.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
