/*
 * Keeps two home-page fragments, OrderingFood and SendingFood, in one container and switches which
 * one is visible. The fragments are found by tag, "FragmentTAG" plus an index 0 or 1, rather than
 * through the list. A single static instance is created by getInstance; later calls return it and
 * ignore their arguments until clear() resets it.
 */
package com.landevo.android.rider.fragment.controller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.landevo.android.rider.fragment.contents.OrderingFood;
import com.landevo.android.rider.fragment.contents.SendingFood;

import java.io.Serializable;
import java.util.ArrayList;

@Deprecated
public class HomePageFragmentController implements Serializable{
    private String tag = "FragmentTAG";
    private FragmentManager fm;
    private ArrayList<Fragment> fragments;

    private static HomePageFragmentController controller = null;
    private int containerId;

    private HomePageFragmentController(FragmentManager fm, int containerId){
        this.containerId = containerId;
        this.fm = fm;
        initFragment();
    }

    public static HomePageFragmentController getInstance(FragmentManager fm, int containerId){
        if(controller == null) {
            controller = new HomePageFragmentController(fm, containerId);
        }

        return controller;
    }

    public static void clear(){
        controller = null;
    }

    /**
     * Adds only the fragments whose tag the manager does not already hold, so fragments the
     * manager still has are reused. When both are new, index 0 is hidden, which leaves SendingFood
     * visible. commitAllowingStateLoss lets the commit go ahead even after the activity state has
     * been saved.
     */
    private void initFragment(){
        FragmentTransaction ft = fm.beginTransaction();
        fragments = new ArrayList<Fragment>();

        if(fm.findFragmentByTag(tag + "0")  == null){
            fragments.add(new OrderingFood());
            ft.add(containerId, fragments.get(0), tag + "0");
        }

        if(fm.findFragmentByTag(tag + "1")  == null){
            fragments.add(new SendingFood());
            ft.add(containerId, fragments.get(1), tag + "1");
        }

        if(fragments.size() == 2){
            ft.hide(fragments.get(0));
        }

        ft.commitAllowingStateLoss();
    }

    public FragmentManager getFragmentManager(){
        return fm;
    }

    /**
     * Hiding and showing are committed as two separate transactions. tag + position yields the
     * same string as tag + "1", so position 1 finds SendingFood.
     */
    public void showFragment(int position){
        hideFragments();

        Fragment fragment = fm.findFragmentByTag(tag + position);
        FragmentTransaction ft = fm.beginTransaction();
        ft.show(fragment);

        ft.commitAllowingStateLoss();
    }

    public void hideFragments(){
        FragmentTransaction ft = fm.beginTransaction();
        // Only indices 0 and 1 are checked; a missing tag is skipped.
        for(int i = 0;i<2;i++){
            if(fm.findFragmentByTag(tag + i) != null) {
                ft.hide(fm.findFragmentByTag(tag + i));
            }
        }

        ft.commitAllowingStateLoss();
    }

    public Fragment getFragment(int position){
        return fm.findFragmentByTag(tag + position);
    }
}
