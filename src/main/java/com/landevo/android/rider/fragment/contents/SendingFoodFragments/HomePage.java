/*
 * Shows today's TB_PICK packages for the current location in a paged pull-to-refresh list, keeps
 * their expiry state current and shows a forecast of unpacked orders. Every load goes through
 * getData on a worker thread. There, a monitor and a one-permit semaphore let one request run at a
 * time, and the result is posted as HOME_PAGE_FRESH_DATA or HOME_PAGE_LOAD_MORE_DATA through
 * myHandler. handle applies those and the other messages (order choosing, forecast counts, ticks,
 * reload requests) to the adapter and views. A ticker thread sends a tick every second, and a
 * reloader thread requests a first-page reload every minute. loadingMore and refreshing are set by
 * list gestures and cleared in handle; while set, they pause ticks and delay reloads.
 */
package com.landevo.android.rider.fragment.contents.SendingFoodFragments;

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
import com.landevo.android.rider.adapter.homepage.HomePageSendingListAdapter;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.data.constant.ActivityRequestCode;
import com.landevo.android.rider.data.constant.MessageWhat;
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
     * Paged list whose refresh and load-more callbacks start worker threads that call getData.
     */
    XRecyclerView verticalList;

    /**
     * Built from the host cast to MainActivity; all results and ticks are sent through it.
     */
    FragmentActivityHandler myHandler;

    HomePageSendingListAdapter homePageSendingListAdapter;

    View view;

    /**
     * Page size for every request; PAGE is the zero-based page index, reset to 0 by refreshes and
     * reloads and incremented by load-more.
     */
    final int SIZE=10;
    int PAGE=0;

    View defaultSurface;

    /**
     * Forecast banner filled by SHOW_UN_PACKED_ORDER_NUMBER.
     */
    ScrollTextView unPacked;

    /**
     * volatile because worker threads set them, handle clears them, and the ticker and reloader
     * threads read them.
     */
    volatile boolean loadingMore=false;
    volatile boolean refreshing=false;

    /**
     * Set by ORDER_CHOOSING and cleared by CHOOSE_THIS_ORDER, FAIL_CHOOSE_THIS_ORDER or ORDER_NOT_CHOOSING.
     * While it is set, the periodic reload waits one extra minute.
     */
    boolean orderChoosing=false;

    /**
     * The one-second tick thread of the current view, ended in onDestroyView, and the one-minute
     * reload thread that the first MAIN_ACTIVITY_GET_BIZ_NAME starts (later ones only load), ended in onDestroy.
     */
    Thread ticker;
    Thread reloader;

    /**
     * Single permit, taken around each request inside getData.
     */
    private Semaphore semaphore =new Semaphore(1);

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

    public HomePage() {
        // Required empty public constructor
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host must be MainActivity, or this cast throws ClassCastException.
        myHandler=new FragmentActivityHandler((MainActivity)getActivity());

        // Inflate the layout for this fragment
        view=inflater.inflate(R.layout.fragment_sending_home_page,container,false);

        defaultSurface=view.findViewById(R.id.defaultSurface);

        unPacked=(ScrollTextView)view.findViewById(R.id.unPacked);

        // Passes the current fix to ToolBox.setPosition only while MainApplication.latitude is
        // still 0 and getLat has a fix.
        if (MainApplication.latitude==0&&MainApplication.getLat()!=-1) {
            ToolBox.setPosition(getActivity(),MainApplication.getLat(), MainApplication.getLon());
        }

        verticalList=(XRecyclerView)view.findViewById(R.id.verticalList);

        LinkedList<PackageData> orderData=new LinkedList<>();

        homePageSendingListAdapter=new HomePageSendingListAdapter(getActivity(),orderData,myHandler);

        verticalList.setAdapter(homePageSendingListAdapter);

        LinearLayoutManager layoutManager=new LinearLayoutManager(getContext());
        verticalList.setLayoutManager(layoutManager);

        verticalList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                if(MainApplication.getLat()!=-1) {
                    // getData blocks on the monitor, the semaphore and the request, so gestures
                    // hand it to a new thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PAGE = 0;
                            // Set before both calls so the ticker stays paused through the
                            // forecast and the list request; handle clears it on
                            // HOME_PAGE_FRESH_DATA.
                            refreshing=true;
                            // The unpacked-order forecast is refreshed only on pull-to-refresh.
                            getUnpackedOrderNumber();
                            getData(PAGE, SIZE, false, "" + MainApplication.getLat(), "" + MainApplication.getLon());
                        }
                    }).start();
                }else {
                    // Without a location fix nothing is requested, so the header is ended here,
                    // with no toast.
                    verticalList.refreshComplete();
                }
            }

            @Override
            public void onLoadMore() {
                if(MainApplication.getLat()!=-1) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // PAGE advances on the worker thread before the request, and handle
                            // clears loadingMore when the appended page arrives.
                            PAGE++;
                            loadingMore=true;
                            getData(PAGE, SIZE, true, "" + MainApplication.getLat(), "" + MainApplication.getLon());
                        }
                    }).start();
                }else {
                    verticalList.loadMoreComplete();
                }
            }
        });

        // Ticks once a second to re-check order expiry while no load is running
        ticker=new Thread(new Runnable() {
            @Override
            public void run() {
                while (true){
                    try {
                        while(true){
                            // While a load is running, this inner loop spins without sleeping and
                            // sends no tick. Ticks resume one second after both flags are cleared.
                            // An interrupt ends the thread.
                            if(loadingMore||refreshing){
                                continue;
                            }else {
                                Thread.sleep(1000);
                                Message message=new Message();
                                message.what=MessageWhat.HOME_PAGE_SHOW_LEFT_TIME_EVERY_SECOND;
                                myHandler.sendMessage(message);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
        // Each onCreateView starts a new ticker; onDestroyView interrupts it.
        ticker.start();

        // Set only after the adapter and views exist; getData and checkWetherShowDefaultSurface do
        // nothing until then.
        isPrepared=true;

        // MainActivity's REFRESH_DATA_HOME_PAGE of its first onStart arrives before this view exists: load now.
        myHandler.sendEmptyMessage(MessageWhat.REFRESH_DATA_HOME_PAGE);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Thread.sleep throws at once on an interrupted thread, so the ticker ends at its next
        // sleep, which it reaches only after both load flags are clear.
        ticker.interrupt();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(reloader!=null){
            // reloader stays null if MAIN_ACTIVITY_GET_BIZ_NAME never arrived.
            reloader.interrupt();
        }
    }

    /**
     * Passes the close flag and alpha to the forecast view's drawing controller.
     */
    public void updatePrediction(boolean whetherClose,float alpha){
        unPacked.setDrawingController(whetherClose,alpha);
    }

    /**
     * True only when the forecast view is VISIBLE, not when it is INVISIBLE or GONE.
     */
    public boolean getPredictionVisibility(){
        return unPacked.getVisibility()==View.VISIBLE;
    }

    /**
     * Blocks the calling thread. It posts SHOW_UN_PACKED_ORDER_NUMBER with "total", "girlCount" and "otherCount". A
     * null result or a missing key posts nothing.
     */
    private void getUnpackedOrderNumber(){
        JSONObject orderCount=MainApplication.orderController.countUnPackedOrder();
        if(orderCount!=null){
            try {
                Bundle bundle=new Bundle();
                // The server's "total" is stored under the bundle key "count", which is the key
                // SHOW_UN_PACKED_ORDER_NUMBER reads.
                bundle.putInt("count",orderCount.getInt("total"));
                bundle.putInt("girlCount",orderCount.getInt("girlCount"));
                bundle.putInt("otherCount",orderCount.getInt("otherCount"));
                Message message=new Message();
                message.setData(bundle);
                message.what=MessageWhat.SHOW_UN_PACKED_ORDER_NUMBER;
                myHandler.sendMessage(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isPrepared=false;

    private boolean isVisible=false;

    /**
     * Runs on the caller's thread and returns without posting anything while isPrepared is false.
     * Otherwise it always posts one list message, even for a null result; for example, a refresh
     * posts HOME_PAGE_FRESH_DATA for page 0 and a load-more posts HOME_PAGE_LOAD_MORE_DATA for the
     * incremented page.
     */
    private void getData(int page, final int size, final boolean wetherAppend, final String latitude, final String longitude){
        synchronized (this) {
            if(isPrepared) {
                try {
                    // Taken inside the monitor; it is released only after the result message has
                    // been sent.
                    semaphore.acquire();
                    LinkedList<String> packageStatusList = new LinkedList<String>();
                    packageStatusList.add("TB_PICK");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                    Date date = new Date(System.currentTimeMillis());
                    String today = simpleDateFormat.format(date);
                    // Unlike a plain list query, this passes the coordinates and true.
                    Object data[] = MainApplication.packageController.getPackageList(packageStatusList,
                            2000, page, size, today, today, latitude, longitude, true, "");

                    LinkedList<PackageData> orderData = new LinkedList<PackageData>();

                    // A null result leaves orderData empty, so a fresh load then clears the list.
                    if (data != null) {
                        for (int t = 0; t < ((JSONArray) data[0]).length(); t++) {
                            // A malformed element is skipped and the rest of the page is still
                            // kept.
                            try {
                                orderData.add(GenData.GenPackageData(((JSONArray) data[0]).getJSONObject(t)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    Message msg = new Message();
                    if (wetherAppend) {
                        msg.what = MessageWhat.HOME_PAGE_LOAD_MORE_DATA;
                    } else {
                        msg.what = MessageWhat.HOME_PAGE_FRESH_DATA;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", orderData);
                    msg.setData(bundle);
                    myHandler.sendMessage(msg);

                    semaphore.release();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dispatches on msg.what. List results update the adapter, re-check expiry and redraw; the
     * choosing messages toggle orderChoosing; the tick re-checks expiry; reload messages start
     * worker-thread loads.
     */
    public void handle(Message msg){

                    switch (msg.what){
                        case MessageWhat.HOME_PAGE_FRESH_DATA:
                            Bundle newData=msg.getData();
                            homePageSendingListAdapter.setData((LinkedList<PackageData>)newData.get("data"));
                            homePageSendingListAdapter.checkExpir();
                            // Expiry is re-checked on the new data before the list is redrawn.
                            homePageSendingListAdapter.notifyDataSetChanged();
                            // HOME_PAGE_FRESH_DATA also arrives from the periodic reload and from
                            // onActivityResult. The refresh header is stopped only when a
                            // pull-to-refresh started the load.
                            if(refreshing) {
                                verticalList.refreshComplete();
                                refreshing=false;
                            }
                            // The empty view is re-evaluated against the count after the update.
                            checkWetherShowDefaultSurface();
                            break;
                        case MessageWhat.HOME_PAGE_LOAD_MORE_DATA:
                            Bundle newData1=msg.getData();
                            homePageSendingListAdapter.addData((LinkedList<PackageData>)newData1.get("data"));
                            homePageSendingListAdapter.checkExpir();
                            homePageSendingListAdapter.notifyDataSetChanged();
                            // Only a load started by a load-more gesture has set loadingMore, so
                            // only then is the footer ended.
                            if(loadingMore) {
                                verticalList.loadMoreComplete();
                                loadingMore=false;
                            }
                            Log.i("SENDINGFOOD","205934");
                            checkWetherShowDefaultSurface();
                            break;

                        // Loads the current PAGE without resetting it. The first MAIN_ACTIVITY_GET_BIZ_NAME also
                        // starts the one-minute reload thread.
                        case MessageWhat.MAIN_ACTIVITY_GET_BIZ_NAME:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // This thread sets neither flag, so ticks continue during the
                                    // load and no header or footer is ended.
                                    getData(PAGE,SIZE,false,""+MainApplication.getLat(),""+MainApplication.getLon());
                                }
                            }).start();
                            if(reloader!=null){
                                break;
                            }

                            // Requests a reload every minute, waiting one more minute while busy
                            reloader=new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        while(true){
                                            // Worst case: busy at the 60 s check means the message
                                            // goes out at 120 s. Flags are not checked again after
                                            // the second sleep, so it is sent even if still busy.
                                            Thread.sleep(60000);
                                            if(loadingMore||refreshing||orderChoosing){
                                                Thread.sleep(60000);
                                            }
                                            Message message=new Message();
                                            message.what=MessageWhat.REFRESH_DATA_HOME_PAGE;
                                            myHandler.sendMessage(message);
                                        }
                                    } catch (InterruptedException e) {
                                        // The interrupt from onDestroy leaves the loop and ends
                                        // the thread.
                                        e.printStackTrace();
                                    }

                                }
                            });
                            reloader.start();

                            break;
                        case MessageWhat.REFRESH_DATA_HOME_PAGE:
                            if(MainApplication.getLat()!=-1) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Resetting to page 0 makes each periodic reload replace
                                        // the list: after pages 0 to 2 have loaded (up to 30
                                        // rows), a reload leaves only page 0's rows (up to 10).
                                        PAGE = 0;
                                        getData(PAGE, SIZE, false, "" + MainApplication.getLat(), "" + MainApplication.getLon());
                                    }
                                }).start();
                            }else {
                                Toast.makeText(MainApplication.instance,"定位失败",Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case MessageWhat.CHOOSE_THIS_ORDER:
                            Bundle bundle=msg.getData();
                            // Removes the row at the "position" sent with the message, then
                            // re-checks the empty view.
                            homePageSendingListAdapter.deleteItem(bundle.getInt("position"));
                            checkWetherShowDefaultSurface();
                            orderChoosing=false;
                            break;
                        case MessageWhat.FAIL_CHOOSE_THIS_ORDER:
                            orderChoosing=false;
                            break;
                        case MessageWhat.ORDER_NOT_CHOOSING:
                            orderChoosing=false;
                            break;
                        case MessageWhat.ORDER_CHOOSING:
                            orderChoosing=true;
                            break;
                        case MessageWhat.SHOW_UN_PACKED_ORDER_NUMBER:
                            Bundle bundle1=msg.getData();
                            int totalCount=bundle1.getInt("count");
                            // A total of 0 hides the banner whatever the other counts are.
                            // Otherwise two lines separated by a blank line are built, each using
                            // its none-form text for 0 or its count form. For example, girlCount 2
                            // and otherCount 0 give the count form with 2 on the first line and
                            // the none form on the second.
                            if(totalCount==0){
                                unPacked.setVisibility(View.GONE);
                            }else{
                                int girlCount=msg.getData().getInt("girlCount");
                                int otherCount=msg.getData().getInt("otherCount");
                                String info="";
                                if(girlCount==0){
                                    info+="待发包订单预告：女生上楼订单暂无"+"\n\n";
                                }else{
                                    info+="待发包订单预告：女生上楼订单"+girlCount+"单"+"\n\n";
                                }
                                if(otherCount==0){
                                    info+="待发包订单预告：其他订单暂无";
                                }else{
                                    info+="待发包订单预告：其他订单"+otherCount+"单";
                                }
                                unPacked.setText(info);
                                unPacked.setVisibility(View.VISIBLE);
                            }
                        break;
                        case MessageWhat.HOME_PAGE_SHOW_LEFT_TIME_EVERY_SECOND:
                            // Sent every second by the ticker: expiry is re-checked and the list
                            // and empty view are redrawn.
                            homePageSendingListAdapter.checkExpir();
                            homePageSendingListAdapter.notifyDataSetChanged();
                            checkWetherShowDefaultSurface();
                            break;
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

    @Override
    public void onStart() {
        super.onStart();
        // Re-evaluates the placeholder on each start; no data is fetched here.
        checkWetherShowDefaultSurface();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        checkWetherShowDefaultSurface();
    }

    /**
     * Only toggles the placeholder from the adapter count and never starts a load: it is shown
     * only while prepared, visible and empty, and hidden while not visible.
     */
    public void checkWetherShowDefaultSurface(){
        if(isPrepared) {
            if (getUserVisibleHint()) {
                if (homePageSendingListAdapter.getItemCount() > 0) {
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ActivityRequestCode.BIZ_CHOOSE:
                // Only a successful result for request BIZ_CHOOSE reloads the first page.
                if(resultCode==Activity.RESULT_OK) {
                    // Like the other load paths, a missing location fix requests nothing.
                    if(MainApplication.getLat()!=-1) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PAGE = 0;
                                getData(PAGE, SIZE, false, "" + MainApplication.getLat(), "" + MainApplication.getLon());
                            }
                        }).start();
                    }else {
                        Toast.makeText(getActivity(),"定位失败",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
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
