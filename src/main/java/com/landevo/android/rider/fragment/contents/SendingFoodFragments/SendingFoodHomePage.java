/*
 * Shows a paged, pull-to-refresh list of today's packages in TB_PICK status near the current
 * location, and drops entries as orders are taken. Each load runs on a short-lived worker thread
 * that calls getData. getData fetches through MainApplication.packageController, builds
 * PackageData items and posts them as a Message to a FragmentActivityHandler; handle(Message) is
 * where those codes take effect on the adapter and the list. Two long-lived threads post timed
 * codes to the same handler: a one-second expiry tick and a one-minute reload. The flags
 * loadingMore, refreshing and orderChoosing are shared between handle and those threads, and
 * onCreateView must have run before getData or checkWetherShowDefaultSurface do anything.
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
import android.view.WindowManager;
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
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;

public class SendingFoodHomePage extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    View view;

    /**
     * SIZE is the page size sent with every request. PAGE is the page index: every replace-load
     * from a refresh, timer or activity result sets it to 0, and load-more increments it, always
     * on a worker thread.
     */
    final int SIZE = 10;
    int PAGE = 0;
    /**
     * These are volatile because worker threads set them, handle clears them, and the ticker and
     * reloader threads read them.
     */
    volatile boolean loadingMore = false;
    volatile boolean refreshing = false;
    /**
     * Set by ORDER_CHOOSING and cleared by ORDER_NOT_CHOOSING, CHOOSE_THIS_ORDER and
     * FAIL_CHOOSE_THIS_ORDER. Only the reloader reads it, to add its extra 60 s wait.
     */
    boolean orderChoosing = false;

    /**
     * The one-second expiry thread of the current view, ended in onDestroyView, and the one-minute
     * reload thread that the first MAIN_ACTIVITY_GET_BIZ_NAME starts, ended in onDestroy.
     */
    Thread ticker;
    Thread reloader;

    XRecyclerView verticalList;

    /**
     * A single permit held across one fetch in getData. Together with synchronized(this) there, it
     * lets only one load run at a time.
     */
    private Semaphore semaphore = new Semaphore(1);

    /**
     * Shown by checkWetherShowDefaultSurface when the page is visible and the list is empty.
     */
    View defaultSurface;
    /**
     * Set at the end of onCreateView. Until then getData and checkWetherShowDefaultSurface return
     * without doing anything.
     */
    private boolean isPrepared = false;
    private boolean isVisible = false;

    HomePageSendingListAdapter homePageSendingListAdapter;
    FragmentActivityHandler myHandler;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public SendingFoodHomePage() {
        // Required empty public constructor
    }

    /**
     * The two strings go into the argument bundle, so onCreate can read them back into mParam1 and
     * mParam2, also when the fragment is recreated from its arguments.
     */
    public static SendingFoodHomePage newInstance(String param1, String param2) {
        SendingFoodHomePage fragment = new SendingFoodHomePage();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host activity is cast to MainActivity, so hosting this fragment in any other
        // activity throws ClassCastException here.
        myHandler = new FragmentActivityHandler((MainActivity)getActivity());

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_sending_home_page, container, false);

        defaultSurface = view.findViewById(R.id.defaultSurface);

        // If MainApplication.latitude is still 0.0 but getLat has a real value (anything other
        // than -1.0, which the whole class treats as no location), that position is pushed through
        // ToolBox.setPosition.
        if (MainApplication.latitude==0.0 && MainApplication.getLat()!=-1.0){
            ToolBox.setPosition(getActivity(),MainApplication.getLat(),MainApplication.getLon());
        }

        verticalList = (XRecyclerView) view.findViewById(R.id.verticalList);

        // The adapter starts empty. handle later replaces or extends its list through setData and
        // addData.
        LinkedList<PackageData> orderData = new LinkedList<>();

        homePageSendingListAdapter = new HomePageSendingListAdapter(getActivity(), orderData, myHandler);

        verticalList.setAdapter(homePageSendingListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        verticalList.setLayoutManager(layoutManager);

        verticalList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // A getLat() of -1.0 skips the request and ends the refresh, with no message.
                if (MainApplication.getLat()!=-1.0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // PAGE and refreshing are set inside the worker before the fetch, so
                            // HOME_PAGE_FRESH_DATA finds refreshing true and ends the spinner.
                            PAGE = 0;
                            refreshing = true;
                            getData(PAGE, SIZE, false, "" + MainApplication.getLat(), "" + MainApplication.getLon());
                        }
                    }).start();
                } else {
                    verticalList.refreshComplete();
                }
            }

            @Override
            public void onLoadMore() {
                if (MainApplication.getLat()!=-1.0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // PAGE is incremented before the fetch. Example: after a refresh (PAGE
                            // 0), the first load-more requests page 1 with size 10. loadingMore
                            // lets handle call loadMoreComplete.
                            PAGE++;
                            loadingMore = true;
                            getData(PAGE, SIZE, true, "" + MainApplication.getLat(), "" + MainApplication.getLon());
                        }
                    }).start();
                } else {
                    // With no location the load-more spinner is ended at once and nothing is
                    // fetched.
                    verticalList.loadMoreComplete();
                }
            }
        });

        // Every second, while not loading, ask the handler to check for expired packages
        ticker = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            try {
                                // Spins until neither a load-more nor a refresh is pending, then
                                // waits 1 s, so the expiry tick (HOME_PAGE_SHOW_LEFT_TIME_EVERY_SECOND in handle()) is held back
                                // while a load is flagged as running.
                                while (loadingMore || refreshing) {

                                }
                                // If an interrupt arrives while spinning, the interrupt flag stays
                                // set, so this sleep throws at once and the thread still ends.
                                Thread.sleep(1000);
                                Message message = new Message();
                                message.what = MessageWhat.HOME_PAGE_SHOW_LEFT_TIME_EVERY_SECOND;
                                myHandler.sendMessage(message);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                }
        );
        // A new ticker is created for each view and started at once. onDestroyView interrupts the
        // one belonging to the view being destroyed.
        ticker.start();

        // Set only after the list, adapter and handler exist, because getData and
        // checkWetherShowDefaultSurface rely on them.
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
        // Ends this view's tick loop through the InterruptedException branch.
        ticker.interrupt();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // reloader stays null until the first MAIN_ACTIVITY_GET_BIZ_NAME, so nothing needs
        // interrupting before then.
        if (reloader != null) {
            reloader.interrupt();
        }
    }

    /**
     * Blocks on a network fetch, so every caller runs it on a new worker thread. wetherAppend
     * picks the message code that tells handle whether to append or replace.
     */
    private void getData(int page, int size, boolean wetherAppend, String latitude, String longitude) {
        synchronized (this) {
            if (isPrepared) {
                try {


                    semaphore.acquire();
                    LinkedList<String> packageStatusList = new LinkedList<String>();
                    packageStatusList.add("TB_PICK");
                    // The start and end of the requested range are both today, formatted as a
                    // four-digit year, two-digit month and two-digit day with no separators.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                    Date date = new Date(System.currentTimeMillis());
                    String today = simpleDateFormat.format(date);
                    // Asks for TB_PICK packages only, with page and size, today as both bounds,
                    // and the location as decimal strings. The first element of the result is read
                    // as the JSONArray of packages.
                    Object[] data = MainApplication.packageController.getPackageList(packageStatusList, 2000, page, size, today, today, latitude, longitude, true, "");

                    LinkedList<PackageData> orderData = new LinkedList<>();

                    // A null result yields an empty list, which is still posted. A replace then
                    // empties the adapter and ends the refresh spinner, while an append adds
                    // nothing and ends load-more.
                    if(data!=null) {
                        for (int t = 0; t < ((JSONArray) data[0]).length(); t++) {
                            // Each entry is parsed on its own, so one malformed object is skipped
                            // and the rest are kept.
                            try {
                                orderData.add(GenData.GenPackageData(((JSONArray) data[0]).getJSONObject(t)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Message msg = new Message();
                    // Append posts HOME_PAGE_LOAD_MORE_DATA and replace posts HOME_PAGE_FRESH_DATA; handle() gives them those
                    // meanings.
                    if (wetherAppend) {
                        msg.what = MessageWhat.HOME_PAGE_LOAD_MORE_DATA;
                    } else {
                        msg.what = MessageWhat.HOME_PAGE_FRESH_DATA;
                    }
                    Bundle bundle = new Bundle();
                    // The list travels inside the Message bundle under key "data", the key that
                    // handle reads back.
                    bundle.putSerializable("data", orderData);
                    msg.setData(bundle);
                    myHandler.sendMessage(msg);
                    // The permit is returned after the message is posted, which lets the next
                    // waiting load go ahead.
                    semaphore.release();
                } catch (
                        InterruptedException e)

                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dims or restores the whole activity window by setting the window alpha (0.0 transparent, 1.0
     * opaque). It needs the fragment to be attached, since getActivity is dereferenced.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * Dispatches on msg.what; the codes this class posts itself are HOME_PAGE_FRESH_DATA,
     * HOME_PAGE_LOAD_MORE_DATA, HOME_PAGE_SHOW_LEFT_TIME_EVERY_SECOND and REFRESH_DATA_HOME_PAGE.
     */
    public void handle(Message msg) {

        switch (msg.what){
            // replace the list with freshly loaded data
            case MessageWhat.HOME_PAGE_FRESH_DATA: {
                Bundle newData = msg.getData();
                // setData replaces the list. checkExpir then runs over the new items before
                // notifyDataSetChanged redraws the list.
                homePageSendingListAdapter.setData((LinkedList) newData.get("data"));
                homePageSendingListAdapter.checkExpir();
                homePageSendingListAdapter.notifyDataSetChanged();
                // Only a pull-to-refresh sets refreshing; timed and result-driven reloads post
                // HOME_PAGE_FRESH_DATA without it, so the spinner is left alone.
                if (refreshing){
                    verticalList.refreshComplete();
                    refreshing = false;
                }
                checkWetherShowDefaultSurface();
                break;
            }
            // append loaded data to the list
            case MessageWhat.HOME_PAGE_LOAD_MORE_DATA: {
                Bundle newData = msg.getData();
                homePageSendingListAdapter.addData((LinkedList) newData.get("data"));
                homePageSendingListAdapter.checkExpir();
                homePageSendingListAdapter.notifyDataSetChanged();
                // Only the load-more path sets loadingMore, so this ends that spinner just once
                // per load-more.
                if (loadingMore) {
                    verticalList.loadMoreComplete();
                    loadingMore = false;
                }
                Log.i("SENDINGFOOD","205934");
                checkWetherShowDefaultSurface();
                break;
            }
            // check for expired packages
            case MessageWhat.HOME_PAGE_SHOW_LEFT_TIME_EVERY_SECOND: {
                // Rechecks expiry each second and redraws, then re-evaluates the empty surface
                // because expired items may change the count.
                homePageSendingListAdapter.checkExpir();
                homePageSendingListAdapter.notifyDataSetChanged();
                checkWetherShowDefaultSurface();
                break;
            }
            // load, and on the first MAIN_ACTIVITY_GET_BIZ_NAME start a reload every minute
            case MessageWhat.MAIN_ACTIVITY_GET_BIZ_NAME:{
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // This load keeps the current PAGE instead of resetting it. Example: after
                        // two load-mores PAGE is 2, so this replace-load requests page 2.
                        getData(PAGE, SIZE, false, ""+ MainApplication.getLat(), ""+MainApplication.getLon());
                    }
                }).start();
                // Later MAIN_ACTIVITY_GET_BIZ_NAME messages still trigger the load above but never
                // start a second reloader.
                if (reloader != null) {
                    break;
                }
                reloader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            try {
                                // Each cycle waits 60 s, and one more 60 s if a load or order
                                // choice is in progress, then posts REFRESH_DATA_HOME_PAGE regardless. Example:
                                // busy at the first check means the reload comes after 120 s.
                                Thread.sleep(60000);
                                if (loadingMore || refreshing||orderChoosing) {
                                    Thread.sleep(60000);
                                }
                                Message message = new Message();
                                message.what = MessageWhat.REFRESH_DATA_HOME_PAGE;
                                myHandler.sendMessage(message);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // An interrupt ends this loop, as it ends the 1 s expiry loop.
                                return;
                            }
                        }
                    }
                });
                reloader.start();
                break;
            }
            // reload from the first page at the current location
            case MessageWhat.REFRESH_DATA_HOME_PAGE:{
                // With no location (-1.0) the reload is skipped and a toast is shown on the
                // application context instead of the activity.
                if (MainApplication.getLat()!=-1.0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PAGE = 0;
                            getData(PAGE, SIZE, false, "" + MainApplication.getLat(), "" + MainApplication.getLon());
                        }
                    }).start();
                } else {
                    Toast.makeText(MainApplication.instance,"定位失败",Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case MessageWhat.ORDER_CHOOSING:{
                // ORDER_CHOOSING only raises the flag; the reloader is the only code that reads
                // it.
                orderChoosing = true;
                break;
            }
            case MessageWhat.ORDER_NOT_CHOOSING:{
                orderChoosing = false;
                break;
            }
            // order taken: remove it from the list
            case MessageWhat.CHOOSE_THIS_ORDER:{
                Bundle bundle = msg.getData();
                // The "position" int in the bundle is the adapter index of the item to remove. The
                // empty surface is then rechecked because the list may now be empty.
                homePageSendingListAdapter.deleteItem(bundle.getInt("position"));
                checkWetherShowDefaultSurface();
                // Success, failure (FAIL_CHOOSE_THIS_ORDER) and ORDER_NOT_CHOOSING all clear the flag set by ORDER_CHOOSING.
                orderChoosing = false;
                break;
            }
            case MessageWhat.FAIL_CHOOSE_THIS_ORDER:{
                orderChoosing = false;
                // The toast is shown on the activity context.
                Toast.makeText(getActivity(),"抢单失败",Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * Forwards the uri to the attached listener. Before onAttach or after onDetach this does
     * nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; otherwise attaching throws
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
        // Clearing the reference makes onButtonPressed a no-op while the fragment is detached.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rechecks the empty surface each time the fragment starts, since the list may have
        // changed while it was stopped.
        checkWetherShowDefaultSurface();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onCreateView. In that case isPrepared is false and the check
        // does nothing.
        checkWetherShowDefaultSurface();
    }


    /**
     * Hidden whenever the page is not visible to the user. When it is visible, shown only if the
     * adapter has no items. Example: visible with 0 items shows it, visible with 3 items hides it,
     * invisible always hides it.
     */
    public void checkWetherShowDefaultSurface(){
        if (isPrepared){
            if (getUserVisibleHint()){
                if (homePageSendingListAdapter.getItemCount()>0){
                    defaultSurface.setVisibility(View.GONE);
                } else{
                    defaultSurface.setVisibility(View.VISIBLE);
                }
            } else{
                defaultSurface.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A BIZ_CHOOSE result of RESULT_OK reloads from page 0 at the current location. Other
            // result codes leave the list as it is.
            case ActivityRequestCode.BIZ_CHOOSE: {
                if (resultCode == Activity.RESULT_OK) {
                    if (MainApplication.getLat()!=-1.0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PAGE = 0;
                                getData(PAGE, SIZE, false, "" + MainApplication.getLat(), "" + MainApplication.getLon());
                            }
                        }).start();
                    } else {
                        Toast.makeText(getActivity(),"定位失败",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            // Request code 7788 is handled exactly as BIZ_CHOOSE: RESULT_OK reloads from page 0,
            // and no location shows the toast.
            case 7788:{
                if (resultCode == Activity.RESULT_OK) {
                    if (MainApplication.getLat()!=-1.0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PAGE = 0;
                                getData(PAGE, SIZE, false, "" + MainApplication.getLat(), "" + MainApplication.getLon());
                            }
                        }).start();
                    } else {
                        Toast.makeText(getActivity(),"定位失败",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the uri that onButtonPressed passes on.
         */
        void onFragmentInteraction(Uri uri);
    }
}
