/*
 * Keeps three delivery-screen fragments, SendingOrder, FinishedOrder and HomePage, in one
 * container under the tags "FragmentTAG0" to "FragmentTAG2" and switches which one is visible. A
 * single static instance is created by getInstance; later calls return it and ignore their manager
 * and container arguments until clear() drops it. The show and hide methods look fragments up by
 * tag in the manager rather than in the list.
 */
package com.landevo.android.rider.fragment.controller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.landevo.android.rider.fragment.contents.SendingFoodFragments.FinishedOrder;
import com.landevo.android.rider.fragment.contents.SendingFoodFragments.HomePage;
import com.landevo.android.rider.fragment.contents.SendingFoodFragments.SendingOrder;

import java.util.ArrayList;

@Deprecated
public class SendingOrderFragmentController {

    private String tag = "FragmentTAG";
    private FragmentManager fm;
    private ArrayList<Fragment> fragments;

    private static SendingOrderFragmentController controller = null;
    private int containerId;

    private SendingOrderFragmentController(FragmentManager fm, int containerId){
        this.containerId = containerId;
        this.fm = fm;
        initFragment();
    }

    public static SendingOrderFragmentController getInstance(FragmentManager fm, int containerId){
        if(controller == null) {
            controller = new SendingOrderFragmentController(fm, containerId);
        }

        return controller;
    }

    public static void clear(){
        controller = null;
    }

    /**
     * Adds only the fragments whose tag is absent from the manager, so fragments the manager still
     * has are reused. When all three are new, indices 0 and 1 are hidden, which leaves HomePage
     * visible first. commitAllowingStateLoss allows the commit after the state has been saved.
     */
    private void initFragment(){
        FragmentTransaction ft = fm.beginTransaction();
        fragments = new ArrayList<Fragment>();

        if(fm.findFragmentByTag(tag + "0")  == null){
            fragments.add(new SendingOrder());
            ft.add(containerId, fragments.get(0), tag + "0");
        }

        if(fm.findFragmentByTag(tag + "1")  == null){
            fragments.add(new FinishedOrder());
            ft.add(containerId, fragments.get(1), tag + "1");
        }

        if(fm.findFragmentByTag(tag + "2")  == null){
            fragments.add(new HomePage());
            ft.add(containerId, fragments.get(2), tag + "2");
        }

        if(fragments.size() == 3){
            ft.hide(fragments.get(0));
            ft.hide(fragments.get(1));
        }

        ft.commitAllowingStateLoss();
    }



    /**
     * A position of -1 hides all three fragments and shows none. For any other position, hiding
     * and showing happen in two separate transactions.
     */
    public void showFragment(int position){
        hideFragments();
        if(position != -1) {
            Fragment fragment = fm.findFragmentByTag(tag + position);
            FragmentTransaction ft = fm.beginTransaction();
            ft.show(fragment);

            ft.commitAllowingStateLoss();
        }
    }

    public void hideFragments(){
        FragmentTransaction ft = fm.beginTransaction();
        // Checks tags 0 to 2 and skips any that the manager does not hold.
        for(int i = 0;i<3;i++){
            if(fm.findFragmentByTag(tag + i) != null) {
                ft.hide(fm.findFragmentByTag(tag + i));
            }
        }

        ft.commitAllowingStateLoss();
    }

    /**
     * Returns whatever the manager holds under the tag, or null if it holds nothing there.
     */
    public Fragment getFragment(int position){
        return fm.findFragmentByTag(tag + position);
    }
}
