/*
 * Callback that reports a selected item by its position.
 */
package com.dalsano.mobile.dialer.listeners;

public interface ItemSelectListener {
    void onItemSelected(int position);
}
