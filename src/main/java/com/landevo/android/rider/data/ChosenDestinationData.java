/*
 * Pairs one destination with whether it is checked, and is Java-serializable as a whole.
 */
package com.landevo.android.rider.data;

import java.io.Serializable;

public class ChosenDestinationData implements Serializable{
    public DestinationData destinationData;
    public boolean checked;
}
