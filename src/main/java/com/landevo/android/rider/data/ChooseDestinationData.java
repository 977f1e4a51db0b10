/*
 * Pairs a destination with a checked flag for a selectable list.
 */
package com.landevo.android.rider.data;

import java.io.Serializable;

public class ChooseDestinationData implements Serializable {

    public boolean checked;

    public DestinationData destinationData;
}
