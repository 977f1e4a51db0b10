/*
 * Shows today's packages in the statuses DELIVERED, CMPL and PAYMENT_ARRIVED as a paged
 * pull-to-refresh list, with an empty-state view when the adapter holds no items. Every fetch goes
 * through getData, which starts a background thread, calls the package controller and posts the
 * parsed rows to a FragmentActivityHandler built on the host activity. handle then applies message
 * 28 by replacing the adapter's data or 29 by appending to it. PAGE is shared by the callbacks:
 * refresh and the visibility check reset it to 0, and load-more increments it. onCreateView must
 * have run before any result reaches handle, since it creates the adapter, list and handler.
 */
package com.landevo.android.rider.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseFragmentActivity;
import com.landevo.android.rider.adapter.order.FinishedListAdapter;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.tool.GenData;
import com.landevo.android.rider.tool.handler.FragmentActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FinishedOrder.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FinishedOrder#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FinishedOrder extends Fragment {
    /**
     * Keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed forwards only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    private View view;

    /**
     * Empty-state view: GONE when the adapter has items or the fragment is not visible to the
     * user, VISIBLE otherwise.
     */
    private View defaultSurface;

    /**
     * Created in onCreateView; both the adapter and getData's worker thread post their messages to
     * it.
     */
    private FragmentActivityHandler fragmentActivityHandler;

    private XRecyclerView finishedList;

    /**
     * Rows per page passed to getData.
     */
    final int SIZE = 10;

    /**
     * Zero-based page index; e.g. after a refresh and two load-mores it is 2, so the next request
     * asks for page 2 of 10 rows.
     */
    int PAGE = 0;

    private FinishedListAdapter finishedListAdapter;

    /**
     * loadData fetches only while this is true; it turns false only after a request was started,
     * so a call made without a location fix is retried on the next loadData.
     */
    private boolean wetherFirst = true;

    /**
     * Set at the end of onCreateView, so setUserVisibleHint, which can be called before the views
     * exist, does not touch null views through checkWetherShowDefaultSurface.
     */
    private boolean isPrepared = false;

    public FinishedOrder() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FinishedOrder.
     */
    public static FinishedOrder newInstance(String param1, String param2) {
        // Arguments are kept in the fragment's bundle, which the platform restores when it
        // recreates the fragment, unlike constructor parameters.
        FinishedOrder fragment = new FinishedOrder();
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
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_finished_order, container, false);

        defaultSurface = view.findViewById(R.id.defaultSurface);

        // The host activity must be a BaseFragmentActivity, or this cast throws
        // ClassCastException.
        fragmentActivityHandler = new FragmentActivityHandler((BaseFragmentActivity)getActivity());

        finishedList = (XRecyclerView) view.findViewById(R.id.finishedList);
        // The adapter starts empty; its first rows arrive through handle.
        LinkedList<PackageData> orderData = new LinkedList<>();
        finishedListAdapter = new FinishedListAdapter(getActivity(),orderData,fragmentActivityHandler);
        finishedList.setAdapter(finishedListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        finishedList.setLayoutManager(layoutManager);
        finishedList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // A latitude of -1 is taken as no location fix. No request is made then, the user
                // gets a toast and the refresh ends.
                if (MainApplication.getLat() != -1){
                    // A refresh always starts over at page 0 and replaces the list (append false).
                    PAGE = 0;
                    getData(PAGE,SIZE,false,""+MainApplication.getLat(),""+MainApplication.getLon());
                }else {
                    Toast.makeText(getContext(),"定位失败",Toast.LENGTH_SHORT).show();
                    finishedList.refreshComplete();
                }
            }

            @Override
            public void onLoadMore() {
                if (MainApplication.getLat() != -1){
                    // PAGE is advanced before the request, and only when a location fix exists, so
                    // a failed attempt does not skip a page.
                    PAGE++;
                    getData(PAGE,SIZE,true,""+MainApplication.getLat(),""+MainApplication.getLon());
                }else {
                    Toast.makeText(getContext(),"定位失败",Toast.LENGTH_SHORT).show();
                    finishedList.loadMoreComplete();
                }

            }
        });

        // From here on checkWetherShowDefaultSurface may use the views.
        isPrepared = true;

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible triggers a fresh page-0 fetch; becoming hidden hides the empty view.
        checkWetherShowDefaultSurface();
    }

    @Override
    public void onResume() {
        super.onResume();

        checkWetherShowDefaultSurface();
    }

    /**
     * When prepared and visible, starts a page-0 fetch and sets the empty view from the item count
     * the adapter holds now; that count is read before the fetch returns, so handle sets the view
     * again once message 28 arrives.
     */
    public void checkWetherShowDefaultSurface(){
        if (isPrepared){
            if (getUserVisibleHint()){
                if (MainApplication.getLat() != -1){
                    PAGE = 0;
                    getData(PAGE,SIZE,false,""+MainApplication.getLat(),""+MainApplication.getLon());
                }else {
                    Toast.makeText(getActivity(),"定位失败",Toast.LENGTH_SHORT).show();
                }
                if (finishedListAdapter.getItemCount() > 0){
                    defaultSurface.setVisibility(View.GONE);
                }else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }
            }else {
                // A hidden fragment never shows the empty view.
                defaultSurface.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches at the current PAGE without resetting it, and replaces the list.
     */
    public void loadData(){
        if(wetherFirst){
            if (MainApplication.getLat() != -1){
                getData(PAGE,SIZE,false,""+MainApplication.getLat(),""+MainApplication.getLon());
                wetherFirst = false;
            }else {
                Toast.makeText(getActivity(),"定位失败",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns at once; the result comes back as messages. With data, it posts 30 with the total
     * and then 28 or 29; with a null result, it posts 31 and then 28 or 29 with an empty list.
     */
    private void getData(int page, int size, final boolean wetherAppend, String latitude, String longtitude){
        new Thread(new Runnable() {
            @Override
            public void run() {
                LinkedList<String> packageStatusList = new LinkedList<>();
                packageStatusList.add("DELIVERED");
                packageStatusList.add("CMPL");
                packageStatusList.add("PAYMENT_ARRIVED");
                // Today's date as year-month-day is passed as both range bounds of the request.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                Date date = new Date(System.currentTimeMillis());
                String today = simpleDateFormat.format(date);
                Object[] data = MainApplication.packageController.getPackageList(packageStatusList,2000,page,size,today,today,null,null,false,"");
                LinkedList<PackageData> orderData = new LinkedList<>();
                if (data != null){
                    // data[0] holds the package rows; a row that fails to parse is skipped after a
                    // stack trace, so the list can be shorter than the array.
                    for (int t = 0; t < ((JSONArray) data[0]).length(); t++) {
                        try {
                            orderData.add(GenData.GenPackageData(((JSONArray) data[0]).getJSONObject(t)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        Message message = new Message();
                        message.what = 30;
                        Bundle bundle = new Bundle();
                        // "num" carries data[1]'s "total", or "0" when data[1] is null; a missing
                        // "total" throws and message 30 is not sent.
                        if (data[1] != null){
                            bundle.putString("num",((JSONObject)data[1]).getString("total"));
                        }else {
                            bundle.putString("num","0");
                        }
                        message.setData(bundle);
                        fragmentActivityHandler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    Message message = new Message();
                    message.what = 31;
                    fragmentActivityHandler.sendMessage(message);
                }
                // This list message is sent in every case, even with an empty list, so handle
                // always ends the refresh or load-more spinner that started the fetch.
                Message msg = new Message();
                if (wetherAppend){
                    msg.what = 29;
                }else {
                    msg.what = 28;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("data",orderData);
                msg.setData(bundle);
                fragmentActivityHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Acts only on 28 and 29; other codes are ignored. Both end the matching spinner and recompute
     * the empty view from the new item count.
     */
    public void handle(Message msg){
        switch (msg.what){
            case 28:{
                Bundle newData = msg.getData();
                // The bundle's "data" entry is the LinkedList that getData stored; the cast is
                // unchecked.
                finishedListAdapter.setData((LinkedList<PackageData>) newData.get("data"));
                finishedListAdapter.notifyDataSetChanged();
                finishedList.refreshComplete();
                if (finishedListAdapter.getItemCount() > 0){
                    defaultSurface.setVisibility(View.GONE);
                }else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 29:{
                Bundle newData = msg.getData();
                finishedListAdapter.addData((LinkedList<PackageData>) newData.get("data"));
                finishedListAdapter.notifyDataSetChanged();
                finishedList.loadMoreComplete();
                if (finishedListAdapter.getItemCount() > 0){
                    defaultSurface.setVisibility(View.GONE);
                }else {
                    defaultSurface.setVisibility(View.VISIBLE);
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
}
