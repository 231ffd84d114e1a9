package com.dalsano.mobile.dialer.calllog;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalsano.mobile.dialer.CoreManager;
import com.dalsano.mobile.dialer.LinphoneActivity;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.fragments.FragmentType;

import org.linphone.core.CallLog;
import org.linphone.core.Core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The call history: the core's call logs, newest first.
 */
public class HistoryFragment extends Fragment {
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history, container, false);
        list = view.findViewById(R.id.history_list);
        list.setEmptyView(view.findViewById(R.id.history_empty));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Core core = CoreManager.getCoreOrNull();
        List<CallLog> logs = core == null ? new ArrayList<CallLog>() : Arrays.asList(core.getCallLogs());
        list.setAdapter(new CallLogAdapter(getActivity(), R.layout.history_row, logs));
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.getInstance().selectMenu(FragmentType.HISTORY);
        }
    }
}
