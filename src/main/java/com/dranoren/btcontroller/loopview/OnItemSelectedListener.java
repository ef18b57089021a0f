package com.dranoren.btcontroller.loopview;

/**
 * Told by a {@link LoopView} when the user settles the wheel on an item.
 */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
