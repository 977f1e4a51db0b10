/*
 * Shows today's packages in statuses DELIVERED, CMPL and PAYMENT_ARRIVED in a paged
 * pull-to-refresh list. Refresh, load-more, becoming visible and loadData each fetch one page of
 * SIZE items through getData on a new thread. getData posts an order count and a list message to
 * the FragmentActivityHandler built from the host activity. handle consumes the list messages: it
 * replaces or appends the adapter data, ends the list's spinner and toggles the empty view. PAGE
 * is shared by these paths: refresh and visibility checks reset it to 0, and load-more increments
 * it.
 */
package com.landevo.android.rider.fragment.contents.SendingFoodFragments;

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
import com.landevo.android.rider.adapter.homepage.FinishedListAdapter;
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
     * Bundle keys under which newInstance stores its two arguments and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity as listener, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    private XRecyclerView finishedList;

    private View view;

    private FragmentActivityHandler fragmentActivityHandler;

    /**
     * Page size sent with every request. PAGE is the zero-based page index, so after a refresh two
     * load-mores request pages 1 and 2.
     */
    final int SIZE=10;
    int PAGE=0;

    /**
     * Placeholder view shown only while this page is visible and the adapter holds no items.
     */
    private View defaultSurface;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FinishedOrder.
     */
    public static FinishedOrder newInstance(String param1, String param2) {
        FinishedOrder fragment = new FinishedOrder();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Fragment arguments are kept by the framework when it recreates the fragment, which is
        // why the parameters go here rather than into fields.
        fragment.setArguments(args);
        return fragment;
    }

    public FinishedOrder() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the bare constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    private FinishedListAdapter finishedListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_finished_order, container, false);

        defaultSurface=view.findViewById(R.id.defaultSurface);

        // The host activity must be a BaseFragmentActivity, or this cast throws
        // ClassCastException.
        fragmentActivityHandler=new FragmentActivityHandler((BaseFragmentActivity)(getActivity()));
        finishedList=(XRecyclerView)view.findViewById(R.id.finishedList);


        // The adapter starts empty; rows arrive only later, through handle.
        LinkedList<PackageData> orderList=new LinkedList<>();

        finishedListAdapter=new FinishedListAdapter(getActivity(),orderList,fragmentActivityHandler);

        finishedList.setAdapter(finishedListAdapter);

        LinearLayoutManager layoutManager=new LinearLayoutManager(getContext());
        finishedList.setLayoutManager(layoutManager);

        finishedList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // getLat() returning -1 means there is no location fix. In that case no request is
                // sent; a toast is shown and the refresh is ended.
                if(MainApplication.getLat()!=-1) {
                    // Resetting PAGE first means the next load-more continues from page 1.
                    PAGE = 0;
                    getData(PAGE, SIZE, false, "" + MainApplication.getLat(), "" + MainApplication.getLon());
                }else {
                    Toast.makeText(getContext(),"定位失败",Toast.LENGTH_SHORT).show();
                    // No request is made, so no message will end the spinner; it has to be stopped
                    // here.
                    finishedList.refreshComplete();
                }
            }

            @Override
            public void onLoadMore() {
                if(MainApplication.getLat()!=-1) {
                    // PAGE only advances when a request is actually sent, so a missing location
                    // fix does not skip a page.
                    PAGE++;
                    getData(PAGE, SIZE, true, "" + MainApplication.getLat(), "" + MainApplication.getLon());
                }else {
                    Toast.makeText(getContext(),"定位失败",Toast.LENGTH_SHORT).show();
                    finishedList.loadMoreComplete();
                }
            }
        });

        // Set last so that checkWetherShowDefaultSurface does nothing until the views and adapter
        // it touches exist; setUserVisibleHint can run before onCreateView.
        isPrepared=true;

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        checkWetherShowDefaultSurface();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkWetherShowDefaultSurface();
    }

    /**
     * When prepared and visible, requests page 0 again and sets the empty view from the adapter's
     * current count. When not visible, hides the placeholder.
     */
    public void checkWetherShowDefaultSurface(){
        if(isPrepared) {
            if (getUserVisibleHint()) {
                if(MainApplication.getLat()!=-1) {
                    PAGE=0;
                    getData(PAGE, SIZE, false, "" + MainApplication.getLat(), "" + MainApplication.getLon());
                }else {
                    Toast.makeText(getActivity(),"定位失败",Toast.LENGTH_SHORT).show();
                }

                // getData is asynchronous, so this count is from before the fetch just started;
                // handle re-evaluates it when the result arrives.
                if (finishedListAdapter.getItemCount() > 0) {
                    defaultSurface.setVisibility(View.GONE);
                } else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }
            } else {

                defaultSurface.setVisibility(View.GONE);
            }
        }
    }

    /**
     * wetherFirst stays true until a fetch is actually sent, so a call without a location fix lets
     * the next loadData retry.
     */
    private boolean wetherFirst=true;
    private boolean isPrepared=false;

    /**
     * Fetches once, using the current PAGE without resetting it.
     */
    public void loadData(){
        if (wetherFirst){
            if(MainApplication.getLat()!=-1) {
                getData(PAGE, SIZE, false, "" + MainApplication.getLat(), "" + MainApplication.getLon());
                wetherFirst=false;
            }else {
                Toast.makeText(getActivity(),"定位失败",Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Runs the request on a new thread and reports back only through the handler. It always posts
     * the list message, FRESH_DATA to replace or LOAD_MORE_DATA to append, even when the request returns null.
     * In that case an empty list is posted.
     */
    private void getData(final int page, final int size, final boolean wetherAppend, final String latitude, final String longitude){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only packages in these three statuses are requested.
                LinkedList<String> packageStatusList=new LinkedList<String>();
                packageStatusList.add("DELIVERED");
                packageStatusList.add("CMPL");
                packageStatusList.add("PAYMENT_ARRIVED");

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                Date date = new Date(System.currentTimeMillis());
                // The same eight-digit yyyyMMdd string is passed as both range bounds, limiting
                // the query to the current day.
                String today = simpleDateFormat.format(date);
                Object data[]=MainApplication.packageController.getPackageList(packageStatusList,
                        2000,page,size,today,today,null,null,false,"");

                LinkedList<PackageData> orderData=new LinkedList<PackageData>();

                if (data!=null) {
                    // data[0] is read as the JSONArray of packages; data[1] as the JSONObject
                    // holding "total".
                    for (int t = 0; t < ((JSONArray) data[0]).length(); t++) {
                        // A malformed element is skipped and the rest of the page is still kept.
                        try {
                            orderData.add(GenData.GenPackageData(((JSONArray) data[0]).getJSONObject(t)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Message message;
                    try {
                        message = new Message();
                        message.what = MessageWhat.SET_FINISHED_ORDER_NUM;
                        Bundle bundle = new Bundle();
                        // The count is sent as a string, and as "0" when data[1] is null.
                        if (data[1] != null) {
                            bundle.putString("num", ((JSONObject)data[1]).getString("total"));
                        }
                        else{
                            bundle.putString("num","0");
                        }
                        message.setData(bundle);
                        fragmentActivityHandler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Message message = new Message();
                    // A null result sends only this zero-count message before the empty list
                    // message.
                    message.what = MessageWhat.SET_FINISHED_ORDER_NUM_ZERO;
                    fragmentActivityHandler.sendMessage(message);
                }

                Message msg=new Message();
                if(wetherAppend) {
                    msg.what=MessageWhat.LOAD_MORE_DATA;
                }else{
                    msg.what=MessageWhat.FRESH_DATA;
                }
                Bundle bundle=new Bundle();
                // LinkedList is Serializable, which lets the page travel in the bundle.
                bundle.putSerializable("data",orderData);
                msg.setData(bundle);
                fragmentActivityHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * FRESH_DATA replaces the adapter contents and ends the refresh header; LOAD_MORE_DATA appends
     * and ends the load-more footer. For example, a refresh returning zero rows leaves the adapter
     * empty and shows defaultSurface.
     */
    public void handle(Message msg){
        switch (msg.what){
            case MessageWhat.FRESH_DATA:
                Bundle newData=msg.getData();
                finishedListAdapter.setData((LinkedList<PackageData>)newData.get("data"));

                finishedListAdapter.notifyDataSetChanged();

                finishedList.refreshComplete();

                if (finishedListAdapter.getItemCount() > 0) {
                    defaultSurface.setVisibility(View.GONE);
                } else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }

                break;
            case MessageWhat.LOAD_MORE_DATA:
                Bundle newData1=msg.getData();
                finishedListAdapter.addData((LinkedList<PackageData>)newData1.get("data"));
                finishedListAdapter.notifyDataSetChanged();

                finishedList.loadMoreComplete();

                if (finishedListAdapter.getItemCount() > 0) {
                    defaultSurface.setVisibility(View.GONE);
                } else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }

                break;
        }

    }

    /**
     * Forwards the URI to the host only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails with a RuntimeException.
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
        // Dropped on detach so that the fragment holds no reference to the old activity.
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
