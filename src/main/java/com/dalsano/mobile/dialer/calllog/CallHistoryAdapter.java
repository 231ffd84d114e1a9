package com.dalsano.mobile.dialer.calllog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.utils.DateFormatter;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;

import java.util.List;

/**
 * The call history's rows, one CallLogViewHolder per call log: who, when and the direction. The
 * call button, the delete area and a long press go to the fragment as the holder's ActionListener,
 * the detail button to the fragment's detail dialog.
 */
class CallHistoryAdapter extends RecyclerView.Adapter<CallLogViewHolder> {
    private final List<CallLog> callLogs;
    private final HistoryFragment fragment;

    CallHistoryAdapter(List<CallLog> callLogs, HistoryFragment fragment) {
        this.callLogs = callLogs;
        this.fragment = fragment;
    }

    /** The display name if there is one, else the number. */
    static String name(Address address) {
        return address.getDisplayName() != null ? address.getDisplayName() : address.getUsername();
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_cell, parent, false);
        CallLogViewHolder holder = new CallLogViewHolder(view, fragment);
        view.setOnLongClickListener(holder);
        holder.detailButton.setOnClickListener(v -> fragment.showDetails(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(CallLogViewHolder holder, int position) {
        CallLog log = callLogs.get(position);
        holder.sipUriView.setText(name(log.getRemoteAddress()));
        holder.dateTimeText.setText(DateFormatter.formatDate(holder.itemView.getContext(), log.getStartDate(),
                holder.itemView.getContext().getString(R.string.history_detail_date_format)));
        // As CallLogAdapter picks it: the direction first, then missed.
        holder.iconView.setImageResource(log.getDir() == Call.Dir.Outgoing ? R.drawable.call_outgoing
                : log.getStatus() == Call.Status.Missed ? R.drawable.call_missed : R.drawable.call_incoming);
    }

    @Override
    public int getItemCount() {
        return callLogs.size();
    }
}
