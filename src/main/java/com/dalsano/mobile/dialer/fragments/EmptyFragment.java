/*
 * Placeholder fragment whose whole view is the inflated empty_fragment layout, with no state or
 * behaviour.
 */
package com.dalsano.mobile.dialer.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalsano.mobile.dialer.R;

/**
 * EmptyFragment displays an empty placeholder view.
 *
 */
public class EmptyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.empty_fragment, container, false);
    }
}
