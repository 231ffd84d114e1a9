/*
 * Adapter that shows Linphone CallLog entries as list rows, each with a direction icon, the call
 * duration as HH:mm:ss and the start date. getView takes the entry from getCallLog and builds a
 * direction label from the call's direction and status. It then picks the icon by matching that
 * label against the same string resources. getItem, getCount and getView all read the one list
 * passed to the constructor, so the rows follow that list's contents and order.
 */
package com.dalsano.mobile.dialer.calllog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.utils.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.CallLog;

class CallLogAdapter extends ArrayAdapter {

    /**
     * Kept for string lookups in getView.
     */
    private Context context;
    private final int layoutResId;
    /**
     * The same list given to ArrayAdapter, so it must not be null.
     */
    private final List<CallLog> callLogs;

    @Override
    public Object getItem(int position) {
        // Returns the CallLog from callLogs, the same object getCallLog gives.
        return getCallLog(position);
    }

    CallLogAdapter(Context context, int layoutResId, List<CallLog> callLogs) {
        super(context, layoutResId, callLogs);

        this.context = context;
        this.layoutResId = layoutResId;
        this.callLogs = callLogs;
    }

    public CallLog getCallLog(int position) {
        return callLogs.get(position);
    }

    @Override
    public int getCount() {
        return callLogs.size();
    }

    /**
     * Turns a number of seconds into clock text by letting a lenient Calendar carry extra seconds
     * into minutes and hours.
     */
    private String formatDuration(int duration) {

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Calendar cal = Calendar.getInstance();

        // Clear the date and time, then put the duration (in seconds) into the seconds field
        cal.set(0, 0, 0, 0, 0, duration);

        // For example, 3725 seconds carries to 1 hour, 2 minutes and 5 seconds, so the result is
        // "01:02:05". Only time-of-day fields are printed, so whole days are not shown.
        return formatter.format(cal.getTime());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(layoutResId, parent, false);

        CallLog callLog = getCallLog(position);
        String durationString = formatDuration(callLog.getDuration());
        String startDateString = String.valueOf(callLog.getStartDate());
        String directionLabel;
        // Outgoing is tested first, so an outgoing call is labeled outgoing whatever its status.
        // Only calls that are not outgoing can be labeled missed, and every other call is labeled
        // incoming.
        if (callLog.getDir() == Call.Dir.Outgoing)
            directionLabel = context.getString(R.string.outgoing) ;
        else if (callLog.getStatus() == Call.Status.Missed)
            directionLabel = context.getString(R.string.missed);
        else
            directionLabel = context.getString(R.string.incoming);

        TextView time = view.findViewById(R.id.date);
        TextView duration = view.findViewById(R.id.time);
        ImageView imageView = (ImageView) view.findViewById(R.id.direction);

        // The label always equals one of these three strings, so each row gets one of the three
        // icons.
        if (directionLabel.equals(context.getResources().getString(R.string.missed))) {
            imageView.setImageResource(R.drawable.call_missed);

        } else if (directionLabel.equals(context.getResources().getString(R.string.incoming))) {
            imageView.setImageResource(R.drawable.call_incoming);

        }else if (directionLabel.equals(context.getResources().getString(R.string.outgoing))) {
            imageView.setImageResource(R.drawable.call_outgoing);

        }

        // A null duration text shows as an empty field.
        duration.setText(durationString == null ? "" : durationString);


        Long l = Long.parseLong(startDateString);
        // The date pattern comes from a string resource, so each locale can set its own date
        // layout.
        String date = DateFormatter.formatDate(context, l, context.getString(R.string.history_detail_date_format));
        time.setText(date);

        return view;
    }
}
