/*
 * Lets a fragment ask its host to show another fragment by position, either normally or full
 * screen.
 */
package com.velmetec.videotrans.ui.fragment;

public interface ChangeFragmentListener {

    void showFragment(int position);

    void showFullFragment(int position);
}
