/*
 * Shows the rider's in-progress orders in two switchable lists, one by package and one grouped by
 * merchant, and keeps them current. Each load runs on a new background thread that queries
 * MainApplication.packageController, converts the JSON through GenData and posts the result to
 * fragmentActivityHandler as a Message whose what code says whether to replace or append. handle
 * applies those same codes to the adapters. Fetches go ahead only when MainApplication.getLat() is
 * not -1, and the package list pages through PAGE with SIZE rows per page. A ticker thread started
 * in onCreateView posts code 27 every second until onDestroyView interrupts it, and defaultSurface
 * is shown whenever the list just updated is empty.
 */
package com.landevo.android.rider.fragment;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseFragmentActivity;
import com.landevo.android.rider.adapter.order.OnTheWayMerchantViewOrderListAdpater;
import com.landevo.android.rider.adapter.order.PackageViewOrderListAdapter;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.MerchantViewOrderList;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.tool.GenData;
import com.landevo.android.rider.tool.handler.FragmentActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link OnTheWayOrder.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link OnTheWayOrder#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OnTheWayOrder extends Fragment
{
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private View view;

    private XRecyclerView orderList;
    /**
     * Placeholder view shown when the list just updated has no rows and hidden otherwise; handle
     * and checkWetherShowDefaultSurface both set it.
     */
    private View defaultSurface;
    private CheckBox packageCheckbox;
    private View packageCheckboxLayout;
    private CheckBox merchantCheckbox;
    private View merchantCheckboxLayout;
    /**
     * Page size for package requests. PAGE is the zero-based page index: every refresh resets it
     * to 0 and each load-more raises it by one, so the second load-more after a refresh asks for
     * page 2 with 10 rows.
     */
    final int SIZE = 10;
    int PAGE = 0;
    /**
     * Lets loadData fetch only once. It is cleared only after a fetch actually starts, so a call
     * made while location is unknown is retried on the next call.
     */
    private boolean wetherFirst = true;
    /**
     * Set at the end of onCreateView. checkWetherShowDefaultSurface does nothing until then,
     * because setUserVisibleHint can arrive before the views and adapters exist.
     */
    private boolean isPrepared = false;
    private PackageViewOrderListAdapter packageViewOrderListAdapter;
    private OnTheWayMerchantViewOrderListAdpater onTheWayMerchantViewOrderListAdpater;
    private XRecyclerView merchantOrderList;

    private OnFragmentInteractionListener mListener;
    /**
     * Receives every Message posted by the worker threads and the ticker, and is also handed to
     * both adapters.
     */
    private FragmentActivityHandler fragmentActivityHandler;
    // the one-second ticker of the current view, ended in onDestroyView
    private Thread ticker;

    public OnTheWayOrder() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OnTheWayOrder.
     */
    public static OnTheWayOrder newInstance(String param1, String param2) {
        // Parameters go into the arguments Bundle rather than fields, so onCreate can read them
        // back after the system recreates the fragment with the empty constructor.
        OnTheWayOrder fragment = new OnTheWayOrder();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the constructor directly instead
        // of newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_on_going_order, container, false);
        defaultSurface = view.findViewById(R.id.defaultSurface);
        // Built before the lists because both adapters and every worker thread post to this
        // handler. The host activity must be a BaseFragmentActivity or the cast throws.
        fragmentActivityHandler=new FragmentActivityHandler((BaseFragmentActivity)getActivity());
        // The checkbox listeners set here reference orderList and merchantOrderList, which the
        // next two calls assign. This is harmless because the listeners only run on a later check
        // change.
        this.initViewExchange(view);
        this.initPackageView(view);
        this.initMerchantView(view);

        // ticks every second so the lists can refresh their displayed times
        ticker=new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until interrupted: an InterruptedException from sleep ends the thread,
                // which is how onDestroyView stops it. If the interrupt lands during sendMessage,
                // the flag stays set and the next sleep throws at once.
                while(true)
                {
                    try {
                        Thread.sleep(1000);
                        Message message=new Message();
                        // Code 27 is handled in handle as a redraw of whichever list is checked.
                        message.what=27;
                        fragmentActivityHandler.sendMessage(message);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
        ticker.start();

        // Set last, so checkWetherShowDefaultSurface only touches defaultSurface and the adapter
        // after both are built.
        isPrepared=true;
        return view;
    }

    private void initViewExchange(View view) {
        this.packageCheckboxLayout=view.findViewById(R.id.packageCheckboxLayout);
        this.packageCheckbox=(CheckBox)view.findViewById(R.id.packageCheckbox);
        this.merchantCheckboxLayout=view.findViewById(R.id.merchantCheckboxLayout);
        this.merchantCheckbox=(CheckBox)view.findViewById(R.id.merchantCheckbox);


        // Tapping either row only ever checks its box. Unchecking happens solely through the other
        // box's listener, so the two boxes behave like a radio pair.
        packageCheckboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                packageCheckbox.setChecked(true);
            }
        });
        merchantCheckboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                merchantCheckbox.setChecked(true);
            }
        });
        packageCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The false callback caused by the other box's setChecked(false) is ignored, so
                // each switch runs a single load.
                if(isChecked){
                    orderList.setVisibility(View.VISIBLE);
                    // A latitude of -1 blocks the request and shows a toast instead, but the list
                    // is still switched into view.
                    if(MainApplication.getLat()!=-1)
                    {
                        PAGE=0;
                        getData(PAGE,SIZE,false,MainApplication.getLat()+"",MainApplication.getLon()+"");
                    }
                    else
                    {
                        Toast.makeText(getContext() , "定位失败", Toast.LENGTH_SHORT).show();
                    }
                    // This fires the merchant listener with isChecked false, which does nothing.
                    merchantCheckbox.setChecked(false);
                    merchantOrderList.setVisibility(View.GONE);
                }
            }
        });

        merchantCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    merchantOrderList.setVisibility(View.VISIBLE);
                    if(MainApplication.getLat()!=-1)
                    {
                        PAGE=0;
                        // The merchant request sends no location or page, yet it is gated by the
                        // same latitude check.
                        getMerchantViewData();
                    }
                    else
                    {
                        Toast.makeText(getContext() , "定位失败", Toast.LENGTH_SHORT).show();
                    }
                    packageCheckbox.setChecked(false);
                    orderList.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initMerchantView(View view) {
        merchantOrderList=(XRecyclerView)view.findViewById(R.id.merchantOrderList);
        LinkedList<MerchantViewOrderList> data=new LinkedList<>();
        // Both adapters start with empty lists and are filled later from handle.
        onTheWayMerchantViewOrderListAdpater =new OnTheWayMerchantViewOrderListAdpater(getActivity(),data,fragmentActivityHandler);
        merchantOrderList.setAdapter(onTheWayMerchantViewOrderListAdpater);
        LinearLayoutManager layoutManager=new LinearLayoutManager(getContext());
        merchantOrderList.setLayoutManager(layoutManager);
        // Merchant data arrives as one unpaged result, so load-more just clears the footer spinner
        // at once.
        merchantOrderList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                if(MainApplication.getLat()!=-1)
                {
                    PAGE=0;
                    getMerchantViewData();
                }
                else
                {
                    Toast.makeText(getContext() , "定位失败", Toast.LENGTH_SHORT).show();
                    // No Message will come back in this branch, so the pull-to-refresh spinner has
                    // to be stopped here.
                    merchantOrderList.refreshComplete();
                }

            }

            @Override
            public void onLoadMore() {
                merchantOrderList.loadMoreComplete();
            }
        });
    }

    private void initPackageView(View view) {
        this.orderList=(XRecyclerView)view.findViewById(R.id.orderList);
        LinkedList<PackageData> data=new LinkedList<>();
        packageViewOrderListAdapter=new PackageViewOrderListAdapter(getActivity(), data, fragmentActivityHandler);
        orderList.setAdapter(packageViewOrderListAdapter);
        LinearLayoutManager layoutManager=new LinearLayoutManager(getContext());
        orderList.setLayoutManager(layoutManager);
        orderList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                if(MainApplication.getLat()!=-1)
                {
                    PAGE=0;
                    getData(PAGE,SIZE,false,MainApplication.getLat()+"",MainApplication.getLon()+"");
                }
                else
                {
                    Toast.makeText(getContext() , "定位失败", Toast.LENGTH_SHORT).show();
                    // No request was sent, so the refresh spinner is stopped directly instead of
                    // in handle.
                    orderList.refreshComplete();
                }

            }

            @Override
            public void onLoadMore() {
                if(MainApplication.getLat()!=-1)
                {
                    // PAGE is raised before the request. With wetherAppend true, the result comes
                    // back as code 26 and is appended rather than replacing the list.
                    PAGE+=1;
                    getData(PAGE,SIZE,true,MainApplication.getLat()+"",MainApplication.getLon()+"");
                }
                else
                {
                    Toast.makeText(getContext() , "定位失败", Toast.LENGTH_SHORT).show();
                    // Ends the load-more footer here, since no code 26 message will arrive.
                    orderList.loadMoreComplete();
                }

            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs on every visibility change; isPrepared covers calls that arrive before the view
        // exists.
        checkWetherShowDefaultSurface();
    }

    public void checkWetherShowDefaultSurface(){
        // This if has no braces, so the else below belongs to the visibility check, and nothing at
        // all happens until isPrepared is true.
        if(isPrepared)
        if(this.getUserVisibleHint()){
            // Always reloads the package list, whichever checkbox is selected. The item count
            // checked just below still reflects the old data, because the request finishes later
            // and handle sets the placeholder again.
            if(MainApplication.getLat()!=-1)
            {
                PAGE=0;
                getData(PAGE,SIZE,false,MainApplication.getLat()+"",MainApplication.getLon()+"");
            }
            else
            {
                Toast.makeText(getActivity() , "定位失败", Toast.LENGTH_SHORT).show();
            }
            //当前可见
            if(packageViewOrderListAdapter.getItemCount()>0)
                defaultSurface.setVisibility(View.GONE);
            else
                defaultSurface.setVisibility(View.VISIBLE);
        }
        else
        {
            defaultSurface.setVisibility(View.GONE);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.i("ONGOING","onResume");
        // Resuming repeats the visibility check, so returning to the screen reloads the package
        // list while this fragment is the visible one.
        checkWetherShowDefaultSurface();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the ticker. onCreateView starts a new one when the view is rebuilt, so each view
        // has its own thread.
        ticker.interrupt();
    }

    public void loadData() {
        if(wetherFirst)
        {
            if(MainApplication.getLat()!=-1)
            {
                // PAGE is not reset here, so this request uses whatever page index is current.
                getData(PAGE,SIZE,false,MainApplication.getLat()+"",MainApplication.getLon()+"");
                wetherFirst=false;
            }
            else
            {
                Toast.makeText(getActivity(), "定位失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void getMerchantViewData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread. A null result or a JSONException both leave orderData
                // as an empty list, which clears the merchant list in handle.
                JSONArray data= MainApplication.packageController.getOrderByMerchant();
                LinkedList<MerchantViewOrderList> orderData=new LinkedList<>();
                if(data!=null)
                {
                    try {
                        orderData= GenData.GenMerchantViewOrderList(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Message msg=new Message();
                msg.what=25;
                Bundle bundle=new Bundle();
                // The LinkedList travels as a Serializable in the Bundle, and handle casts it back
                // to the same element type.
                bundle.putSerializable("data",orderData);
                msg.setData(bundle);
                fragmentActivityHandler.sendMessage(msg);
            }
        }).start();
    }

    private void getData(final int page, final int size, final boolean wetherAppend, final String latitude, final String longitude) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LinkedList<String> packageStatusList=new LinkedList<>();
                // Only packages in the PICKED_UP or ACCEPT status are requested.
                packageStatusList.add("PICKED_UP");
                packageStatusList.add("ACCEPT");
                // Both ends of the date range are today's date as yyyyMMdd. The formatter is
                // created on this thread per call, so no SimpleDateFormat, which is not
                // thread-safe, is shared between threads.
                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyyMMdd");
                Date date=new Date(System.currentTimeMillis());
                String today=simpleDateFormat.format(date);
                Object data[]=MainApplication.packageController.getPackageList(packageStatusList, 2000, page, size, today,today,latitude,longitude,false,"");
                LinkedList<PackageData> orderData=new LinkedList<>();
                if(data!=null)
                {
                    // Element 0 of the result is read as the JSONArray of packages. Each object is
                    // converted on its own, so a malformed entry is logged and skipped while the
                    // rest are kept. A null result yields an empty list, which in the replace case
                    // empties the list and shows defaultSurface.
                    for(int t=0;t<((JSONArray)data[0]).length();t++)
                    {
                        try {
                            orderData.add(GenData.GenPackageData(((JSONArray)data[0]).getJSONObject(t)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Message msg=new Message();
                // Code 26 appends a page and 24 replaces the list; handle must keep these codes in
                // step with this method.
                if(wetherAppend)
                {
                    msg.what=26;
                }
                else
                {
                    msg.what=24;
                }
                Bundle bundle=new Bundle();
                bundle.putSerializable("data",orderData);
                msg.setData(bundle);
                fragmentActivityHandler.sendMessage(msg);
            }
        }).start();
    }

    public void handle(Message msg) {
        // Each data case ends its matching spinner, so pull-to-refresh and load-more do not stay
        // stuck after a response.
        switch (msg.what){
            // package list refreshed
            case 24:
            {
                Bundle newData=msg.getData();
                // The unchecked cast relies on getData always putting a LinkedList<PackageData>
                // under "data".
                packageViewOrderListAdapter.setData((LinkedList<PackageData>)newData.get("data"));
                packageViewOrderListAdapter.notifyDataSetChanged();
                // refreshComplete is also called when the reload came from a checkbox or
                // visibility change rather than a pull.
                orderList.refreshComplete();
                if(packageViewOrderListAdapter.getItemCount()>0)
                    defaultSurface.setVisibility(View.GONE);
                else
                    defaultSurface.setVisibility(View.VISIBLE);
                break;
            }
            // merchant view loaded
            case 25:
            {
                LinkedList<MerchantViewOrderList> tmpData=(LinkedList<MerchantViewOrderList> )msg.getData().get("data");
                onTheWayMerchantViewOrderListAdpater.setData(tmpData);
                onTheWayMerchantViewOrderListAdpater.notifyDataSetChanged();
                merchantOrderList.refreshComplete();
                if(onTheWayMerchantViewOrderListAdpater.getItemCount()>0)
                    defaultSurface.setVisibility(View.GONE);
                else
                    defaultSurface.setVisibility(View.VISIBLE);
                break;
            }
            // package list page appended
            case 26:
            {
                Bundle appendBundle=msg.getData();
                // Only the new page is passed, and it goes through addData instead of setData, so
                // earlier rows stay in the adapter.
                packageViewOrderListAdapter.addData((LinkedList<PackageData>)appendBundle.get("data"));
                packageViewOrderListAdapter.notifyDataSetChanged();
                orderList.loadMoreComplete();
                if(packageViewOrderListAdapter.getItemCount()>0)
                    defaultSurface.setVisibility(View.GONE);
                else
                    defaultSurface.setVisibility(View.VISIBLE);
                break;
            }
            // one-second tick
            case 27:
            {
                // When neither box is checked, the merchant adapter is the one redrawn.
                if(packageCheckbox.isChecked()==true)
                    packageViewOrderListAdapter.notifyDataSetChanged();
                else
                    onTheWayMerchantViewOrderListAdpater.notifyDataSetChanged();
                break;
            }
            case 96:
            {
                Bundle bundleSuccess=msg.getData();
                // Codes 96 and 97 carry message text under "data" to show as a toast. Code 96 also
                // reloads the merchant view.
                Toast.makeText(getActivity(), bundleSuccess.getString("data"),Toast.LENGTH_SHORT).show();
                if(MainApplication.getLat()!=-1)
                {
                    PAGE=0;
                    getMerchantViewData();
                }
                else
                {
                    Toast.makeText(getContext() , "定位失败", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 97:
            {
                Bundle bundleFail=msg.getData();
                Toast.makeText(getActivity(), bundleFail.getString("data"),Toast.LENGTH_SHORT).show();
                break;
            }
            default:
                break;
        }
    }

    public void refreshData() {
        // Public entry for a full package reload from page 0; the result replaces the list through
        // code 24.
        if(MainApplication.getLat()!=-1)
        {
            PAGE=0;
            getData(PAGE,SIZE,false,MainApplication.getLat()+"",MainApplication.getLon()+"");
        }
        else
        {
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
        // Attaching to a host that does not implement OnFragmentInteractionListener fails at once
        // with a RuntimeException.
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
        // Cleared so that onButtonPressed does nothing while detached rather than calling the old
        // activity.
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
