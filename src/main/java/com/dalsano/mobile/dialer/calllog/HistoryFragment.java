/*
 * Rebuilds the list from the core's call logs in refresh, which runs on each resume and after
 * every call-back or delete, so row positions index the logs list the adapter was built from. Row
 * actions come from CallHistoryAdapter, which passes this fragment as each holder's action
 * listener and routes the detail button to showDetails. With no core the list is empty and the
 * empty view shows.
 */
package com.dalsano.mobile.dialer.calllog;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.CoreManager;
import com.dalsano.mobile.dialer.LinphoneActivity;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.fragments.FragmentType;
import com.dalsano.mobile.dialer.views.AddressText;

import org.linphone.core.CallLog;
import org.linphone.core.Core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The call history: the core's call logs, newest first. A row calls its address back, is deleted,
 * or shows all calls with its address.
 */
public class HistoryFragment extends Fragment implements CallLogViewHolder.ActionListener {
    private RecyclerView list;
    private View empty;
    /**
     * The same list the adapter shows; position arguments from rows index into it.
     */
    private List<CallLog> logs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history, container, false);
        list = view.findViewById(R.id.history_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        empty = view.findViewById(R.id.history_empty);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        // The host may be gone; the tab is marked only when an activity instance exists.
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.getInstance().selectMenu(FragmentType.HISTORY);
        }
    }

    private void refresh() {
        Core core = CoreManager.getCoreOrNull();
        // Arrays.asList wraps the core's array in a fixed-size list; a missing core gives an empty
        // list, which shows the empty view.
        logs = core == null ? new ArrayList<CallLog>() : Arrays.asList(core.getCallLogs());
        list.setAdapter(new CallHistoryAdapter(logs, this));
        empty.setVisibility(logs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Calls the row's address back, as the dial pad's call button calls the typed address. */
    @Override
    public void onCallClick(int position) {
        // A throwaway address field carries the address into startOutgoingCall, which reads its
        // text, so a full SIP address is called as it is.
        AddressText address = new AddressText(getActivity(), null);
        address.setText(logs.get(position).getRemoteAddress().asString());
        CoreManager.getInstance().startOutgoingCall(address);
        refresh();
    }

    /** Deletes the row's call from the history. */
    @Override
    public boolean onItemLongClick(int position) {
        CoreManager.getCore().removeCallLog(logs.get(position));
        // The adapter is rebuilt from the new logs, so positions stay in line with the core's
        // history.
        refresh();
        // Returning true consumes the long press.
        return true;
    }

    /** The calls with the row's address (date, duration, direction) in a dialog. */
    void showDetails(int position) {
        String address = logs.get(position).getRemoteAddress().asString();
        List<CallLog> calls = new ArrayList<>();
        for (CallLog log : logs) {
            // Matches on the full address string, so an address that differs in any part, such as
            // the domain, is not grouped with this one.
            if (log.getRemoteAddress().asString().equals(address)) {
                calls.add(log);
            }
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(CallHistoryAdapter.name(logs.get(position).getRemoteAddress()))
                .setAdapter(new CallLogAdapter(getActivity(), R.layout.history_row, calls), null)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
