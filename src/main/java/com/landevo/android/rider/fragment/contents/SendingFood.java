/*
 * A rider home-page fragment that inflates its layout and builds three popup windows: a
 * business-area list, a settings panel and an upper-limit chooser. Tapping the "choose" view sends
 * a logged-out user to Login and otherwise shows the settings panel. Inside that panel, the
 * upper-limit row opens the chooser, and the distance, count and sort groups each keep one option
 * highlighted. Picking a business area sets the position through ToolBox, and handle() refreshes
 * that list. onCreateView must build myHandler and all three popup views before initPopwindowView
 * wires them, because the listeners and the adapter capture those fields.
 */
package com.landevo.android.rider.fragment.contents;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.login.Login;
import com.landevo.android.rider.adapter.homepage.BizRegionListAdapter;
import com.landevo.android.rider.adapter.homepage.UpperLimitChooserAdapter;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.BizRegionData;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.FragmentActivityHandler;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SendingFood.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SendingFood#newInstance} factory method to
 * create an instance of this fragment.
 */
@Deprecated
public class SendingFood extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Created in onCreateView and handed to the business-area adapter, so it is null until the
     * view exists.
     */
    FragmentActivityHandler myHandler;
    private OnFragmentInteractionListener mListener;

    //查看附近 商圈 或者 城市的 popup
    private PopupWindow bussinessCircle;
    /**
     * The view that opens the settings popup, and the fragment's root view; the root also anchors
     * the upper-limit popup.
     */
    View choose;
    View view;
    View bussinessCircleView;
    ListView bizRegionList;
    /**
     * Adapter for bizRegionList; handle() calls notifyDataSetChanged on it, so it must exist
     * before any message arrives.
     */
    BizRegionListAdapter bizRegionListAdapter;

    /**
     * The settings popup and its inflated content, the dialog_new_task layout, whose children
     * initPopwindowView looks up.
     */
    private PopupWindow setting;
    View settingView;

    /**
     * The upper-limit popup and its content, which holds the horizontal upperLimitChooser list and
     * a confirm button.
     */
    private PopupWindow windowChooseUpperLimit;
    View windowChooseUpperLimitView;
    RecyclerView upperLimitChooser;

    final int SIZE = 10;
    int PAGE = 0;

    public SendingFood() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SendingFood.
     */
    public static SendingFood newInstance(String param1, String param2) {
        // Both values go into the arguments Bundle rather than fields, so the platform can restore
        // them when it recreates the fragment; onCreate reads them back.
        SendingFood fragment = new SendingFood();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built through the empty constructor has no arguments, and mParam1 and mParam2
        // then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the host to be a MainActivity, and any other host throws
        // ClassCastException here before anything is inflated.
        myHandler = new FragmentActivityHandler((MainActivity) getActivity());
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_home_page_sending_food, container, false);
        // When MainApplication.latitude is still 0 and getLat() does not return -1, the stored
        // coordinates are pushed through ToolBox.setPosition. The item-click handler treats -1
        // from getLat() as a location failure.
        if (MainApplication.latitude == 0 && MainApplication.getLat() != -1) {
            ToolBox.setPosition(getActivity(), MainApplication.getLat(), MainApplication.getLon());
        }

        //城市商圈列表
        bussinessCircleView = LayoutInflater.from(getContext()).inflate(R.layout.bussiness_circle_view, null);
        // The height is the display height minus ToolBox.dp2px(100). For example, if dp2px returns
        // 300 on a 1920-pixel display, the popup is 1620 pixels tall. The width comes from the
        // activity window's layout attributes.
        bussinessCircle = new PopupWindow(bussinessCircleView,
                getActivity().getWindow().getAttributes().width,
                getActivity().getWindow().getWindowManager().getDefaultDisplay().getHeight() - ToolBox.dp2px(getContext(), 100));
        // A background drawable is set, here fully transparent, because a PopupWindow without one
        // does not dismiss on outside touches or the back key on older platform versions.
        // Focusable lets the popup take key input.
        bussinessCircle.setBackgroundDrawable(new ColorDrawable(0x00000000));
        bussinessCircle.setFocusable(true);


        //设定的 popup
        settingView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_new_task, null);
        // Same sizing as the business-area popup. The settings panel is shown at Gravity.TOP,
        // offset down by the same dp2px(100), so its bottom edge reaches the bottom of the
        // display.
        setting = new PopupWindow(settingView,
                getActivity().getWindow().getAttributes().width,
                getActivity().getWindow().getWindowManager().getDefaultDisplay().getHeight() - ToolBox.dp2px(getContext(), 100));
        setting.setBackgroundDrawable(new ColorDrawable(0x00000000));
        setting.setFocusable(true);

        //设定 popup 的 触发事件
        choose = view.findViewById(R.id.choose);
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A logged-out user gets the Login activity and never sees the settings popup. The
                // login check is repeated on every tap.
                if (!MainApplication.wetherLogin) {
                    Intent intent = new Intent(getActivity(), Login.class);
                    startActivity(intent);
                } else {
                    //popup 设定
                    setting.setAnimationStyle(R.style.PopupWindowTop);
                    setting.showAtLocation(view, Gravity.TOP, 0, ToolBox.dp2px(getActivity(), 100));
                }
            }
        });
        //设置 上限 窗口 弹出时 PopUp窗口的设置 初始化
        windowChooseUpperLimitView = LayoutInflater.from(getContext()).inflate(R.layout.choose_upper_limit_view, null);
        // Only 24 is subtracted here, and the popup is shown at Gravity.BOTTOM with no offset, so
        // it covers almost the whole display above the settings panel.
        windowChooseUpperLimit = new PopupWindow(windowChooseUpperLimitView,
                getActivity().getWindow().getAttributes().width,
                getActivity().getWindow().getWindowManager().getDefaultDisplay().getHeight() - ToolBox.dp2px(getContext(), 24));
        windowChooseUpperLimit.setBackgroundDrawable(new ColorDrawable(0x00000000));
        windowChooseUpperLimit.setFocusable(true);

        //初始化 设定的
        initPopwindowView();
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
    }


    //dialog_new_task 布局 初始化
    private void initPopwindowView() {
        //上限
        View upperLimit = settingView.findViewById(R.id.upperLimit);
        TextView textUpperLimit = (TextView) settingView.findViewById(R.id.textUpperLimit);
        upperLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The outer view field is named explicitly because the click parameter, also
                // called view, shadows it. showAtLocation uses the anchor only for its window
                // token.
                windowChooseUpperLimit.showAtLocation(SendingFood.this.view, Gravity.BOTTOM, 0, 0);
            }
        });
        //总共 new
        View newTask = settingView.findViewById(R.id.newTask);
        // The "new task" control only closes the settings popup, and no selection is read or
        // stored.
        newTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setting.dismiss();
            }
        });

        //上限选择 横向列表的布置 初始化
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Horizontal orientation lays the upper-limit options out in a single scrolling row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        //设置 横向列表的布置
        upperLimitChooser = (RecyclerView) windowChooseUpperLimitView.findViewById(R.id.upperLimitChooser);
        upperLimitChooser.setLayoutManager(layoutManager);
        // Nine fixed options, "1" to "9", are passed to UpperLimitChooserAdapter, so adding a
        // value means extending this list.
        ArrayList<String> data = new ArrayList<>();
        data.add("1");
        data.add("2");
        data.add("3");
        data.add("4");
        data.add("5");
        data.add("6");
        data.add("7");
        data.add("8");
        data.add("9");
        UpperLimitChooserAdapter upperLimitChooserAdapter = new UpperLimitChooserAdapter(data);
        upperLimitChooser.setAdapter(upperLimitChooserAdapter);
        //设定 “确认”按钮功能
        View confirmUpperLimit = windowChooseUpperLimitView.findViewById(R.id.confirm);
        confirmUpperLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only the chooser; the settings popup stays open underneath it.
                windowChooseUpperLimit.dismiss();
            }
        });
        //距离
        final TextView distance1 = (TextView) settingView.findViewById(R.id.distance1);
        final TextView distance2 = (TextView) settingView.findViewById(R.id.distance2);
        final TextView distance3 = (TextView) settingView.findViewById(R.id.distance3);
        final TextView distance4 = (TextView) settingView.findViewById(R.id.distance4);
        // Each distance listener paints its own option with the highlight colours and resets the
        // other three to the neutral ones, so exactly one option looks selected after any tap. No
        // field records which one; adding a fifth option means editing all four listeners.
        distance1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                distance1.setBackgroundColor(0xfffff3c2);
                distance2.setBackgroundColor(0xfff7f8fa);
                distance3.setBackgroundColor(0xfff7f8fa);
                distance4.setBackgroundColor(0xfff7f8fa);
                distance1.setTextColor(0xff6b4300);
                distance2.setTextColor(0xff666666);
                distance3.setTextColor(0xff666666);
                distance4.setTextColor(0xff666666);
            }
        });
        distance2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                distance2.setBackgroundColor(0xfffff3c2);
                distance1.setBackgroundColor(0xfff7f8fa);
                distance3.setBackgroundColor(0xfff7f8fa);
                distance4.setBackgroundColor(0xfff7f8fa);
                distance2.setTextColor(0xff6b4300);
                distance1.setTextColor(0xff666666);
                distance3.setTextColor(0xff666666);
                distance4.setTextColor(0xff666666);
            }
        });
        distance3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                distance3.setBackgroundColor(0xfffff3c2);
                distance2.setBackgroundColor(0xfff7f8fa);
                distance1.setBackgroundColor(0xfff7f8fa);
                distance4.setBackgroundColor(0xfff7f8fa);
                distance3.setTextColor(0xff6b4300);
                distance2.setTextColor(0xff666666);
                distance1.setTextColor(0xff666666);
                distance4.setTextColor(0xff666666);
            }
        });
        distance4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                distance4.setBackgroundColor(0xfffff3c2);
                distance2.setBackgroundColor(0xfff7f8fa);
                distance3.setBackgroundColor(0xfff7f8fa);
                distance1.setBackgroundColor(0xfff7f8fa);
                distance4.setTextColor(0xff6b4300);
                distance2.setTextColor(0xff666666);
                distance3.setTextColor(0xff666666);
                distance1.setTextColor(0xff666666);
            }
        });
        //数量
        final TextView numTotal = (TextView) settingView.findViewById(R.id.numTotal);
        final TextView num_1_10 = (TextView) settingView.findViewById(R.id.num1_10);
        final TextView num_more_than_10 = (TextView) settingView.findViewById(R.id.num_more_than_10);
        // The count group follows the same one-highlighted rule across its three options, with the
        // same highlight and neutral colour pairs as the distance group.
        numTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numTotal.setBackgroundColor(0xfffff3c2);
                num_1_10.setBackgroundColor(0xfff7f8fa);
                num_more_than_10.setBackgroundColor(0xfff7f8fa);
                numTotal.setTextColor(0xff6b4300);
                num_1_10.setTextColor(0xff666666);
                num_more_than_10.setTextColor(0xff666666);
            }
        });
        num_1_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                num_1_10.setBackgroundColor(0xfffff3c2);
                numTotal.setBackgroundColor(0xfff7f8fa);
                num_more_than_10.setBackgroundColor(0xfff7f8fa);
                num_1_10.setTextColor(0xff6b4300);
                numTotal.setTextColor(0xff666666);
                num_more_than_10.setTextColor(0xff666666);
            }
        });
        num_more_than_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                num_more_than_10.setBackgroundColor(0xfffff3c2);
                num_1_10.setBackgroundColor(0xfff7f8fa);
                numTotal.setBackgroundColor(0xfff7f8fa);
                num_more_than_10.setTextColor(0xff6b4300);
                num_1_10.setTextColor(0xff666666);
                numTotal.setTextColor(0xff666666);
            }
        });
        //排序
        final TextView timeSort = (TextView) settingView.findViewById(R.id.timeSort);
        final TextView timeSortReverse = (TextView) settingView.findViewById(R.id.timeSortReverse);
        // The two sort options toggle each other; a tap on the already highlighted one repaints it
        // unchanged.
        timeSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeSort.setBackgroundColor(0xfffff3c2);
                timeSortReverse.setBackgroundColor(0xfff7f8fa);
                timeSort.setTextColor(0xff6b4300);
                timeSortReverse.setTextColor(0xff666666);
            }
        });
        timeSortReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeSortReverse.setBackgroundColor(0xfffff3c2);
                timeSort.setBackgroundColor(0xfff7f8fa);
                timeSortReverse.setTextColor(0xff6b4300);
                timeSort.setTextColor(0xff666666);
            }
        });
        View confirm = settingView.findViewById(R.id.confirm);
        // Confirm dismisses the settings popup without reading the highlighted options, so the
        // choices affect nothing beyond their colours.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setting.dismiss();
            }
        });

        //查找附近 商圈 或者 城市的 事件处理
        bizRegionList = (ListView) bussinessCircleView.findViewById(R.id.bizRegionList);
        // The list starts empty, and nothing in this class adds entries to it. The adapter
        // receives myHandler, and handle() redraws the list when message 120934 arrives.
        LinkedList<BizRegionData> bizRegionData = new LinkedList<>();
        bizRegionListAdapter = new BizRegionListAdapter(getContext(), bizRegionData, myHandler);
        bizRegionList.setAdapter(bizRegionListAdapter);
        bizRegionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("GETMYDATA", bizRegionListAdapter.getData(position).name + " " + bizRegionListAdapter.getData(position).address);
                // Uses the tapped row's latitude and longitude, converted by Double.valueOf.
                // getData(position) is looked up separately for each field, four times in this
                // handler.
                ToolBox.setPosition(getContext(), Double.valueOf(bizRegionListAdapter.getData(position).latitude), Double.valueOf(bizRegionListAdapter.getData(position).longitude));
                // Re-checking getLat() after setPosition decides the outcome: -1 keeps the popup
                // open and shows a short failure toast, and any other value dismisses it.
                if (MainApplication.getLat() != -1) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }).start();
                    bussinessCircle.dismiss();
                } else {
                    Toast.makeText(getContext(), "定位失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Message entry point: code 120934 refreshes the business-area list and every other code is
     * ignored. The refresh touches a ListView adapter, so it has to run on the UI thread after
     * onCreateView has created the adapter.
     */
    public void handle(Message msg) {
        switch (msg.what) {
            case 120934:
                bizRegionListAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }
    /**
     * Forwards the Uri to the host activity. It does nothing when detached, because onDetach
     * clears mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, and attaching to any other
        // context throws a RuntimeException that names the context.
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
        // Dropping the reference stops the fragment from holding the activity after detachment and
        // turns onButtonPressed into a no-op.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Implemented by the host activity, which onAttach enforces, and called with whatever Uri
         * onButtonPressed receives.
         */
        void onFragmentInteraction(Uri uri);
    }
}
