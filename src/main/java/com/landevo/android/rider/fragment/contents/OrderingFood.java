package com.landevo.android.rider.fragment.contents;

import android.support.v4.app.Fragment;

/**
 * The ordering page beside SendingFood in HomePageFragmentController, which adds it hidden. It
 * has no view of its own.
 */
@Deprecated
public class OrderingFood extends Fragment {

    public OrderingFood() {
        // Required empty public constructor
    }
}
