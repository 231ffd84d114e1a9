/*
 * Call-log row holder that turns taps into position-based callbacks, so the list's owner can act
 * on an entry without keeping view references. The call button calls onCallClick. A tap on the
 * delete area and a long press both call onItemLongClick, so both reach the same handler.
 */
package com.dalsano.mobile.dialer.calllog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.R;

/**
 * Row holder for the call log list. It looks up each view once and passes clicks on the call
 * button and the delete area to ActionListener, with getAdapterPosition() as the position.
 */
public class CallLogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * May be null. Every callback checks it first, and without a listener taps do nothing.
     */
    private final ActionListener listener;
    
    public final TextView dateTimeText;
    
    public final TextView sipUriView;
    public final ImageView detailButton, iconView, callButton;
    public final CheckBox deleteCheckBox;
    public final RelativeLayout avatarLayout;
    public final ImageView contactPictureView;
    public final LinearLayout separatorLayout, deleteLayout,contactLayout;
    public final TextView separatorText;

    @Override
    public void onClick(View view) {
        // Only the two views registered in the constructor send clicks here, so ids other than
        // these two cases are ignored.
        switch (view.getId()) {
            case R.id.contact_call:
            if (listener != null) {
                listener.onCallClick(getAdapterPosition());
            }
            break;
            // A tap on the delete area is reported as a long click, so the owner handles it
            // exactly like a long press on the row.
            case R.id.txt_delete:
                if (listener != null) {
                    listener.onItemLongClick(getAdapterPosition());
                }
                break;
        }

    }

    @Override
    public boolean onLongClick(View view) {
        if (listener != null) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is being
            // removed or rebound, so listeners must allow for it.
            return listener.onItemLongClick( getAdapterPosition());
        }
        // Returning false without a listener tells the system the long press was not consumed.
        return false;
    }

    /**
     * Implemented by the list's owner. Each method receives the adapter position of the row that
     * was tapped.
     */
    public interface ActionListener {
        boolean onItemLongClick(int position);
        void onCallClick(int position);
    }

    public CallLogViewHolder(View view, ActionListener listener) {
        super(view);

        sipUriView = view.findViewById(R.id.sip_uri);
        detailButton = view.findViewById(R.id.detail);
        deleteCheckBox = view.findViewById(R.id.delete);
        iconView = view.findViewById(R.id.icon);
        avatarLayout = view.findViewById(R.id.avatar_layout);
        contactPictureView = view.findViewById(R.id.contact_picture);
        separatorLayout = view.findViewById(R.id.separator);
        separatorText = view.findViewById(R.id.separator_text);
        callButton = view.findViewById(R.id.contact_call);
        deleteLayout = view.findViewById(R.id.txt_delete);
        contactLayout = view.findViewById(R.id.relative_contact);
        dateTimeText = view.findViewById(R.id.txt_datetime);
        this.listener = listener;
        // Only the call button and the delete area get this holder as their click listener. The
        // other views are only looked up.
        callButton.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
    }
}
