package com.dalsano.mobile.dialer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.models.recharge.RechargeHistoryItem;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Renders RechargeHistoryItem records as rows showing credits, transaction id, balance,
 * currencies, timestamp and a success or failure status. Creating and binding rows is done by
 * createRechargeViewHolder and bindRecharge, and the bind step casts holders that only
 * createRechargeViewHolder makes. Both the status word and its icon come from one test: whether
 * the item's status string contains "True".
 */
public class RechargeHistoryAdapter extends RecyclerView.Adapter {

    int selectedPosition = 0;
    private Context context;
    private List<RechargeHistoryItem> items;
    DecimalFormat decimalFormat = new DecimalFormat("#.##");
    public RechargeHistoryAdapter(Context context, List<RechargeHistoryItem> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createRechargeViewHolder(viewGroup,i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        RechargeHistoryAdapter.RechargeViewHolder holder = (RechargeHistoryAdapter.RechargeViewHolder) viewHolder;
        bindRecharge(holder, i);
    }

    /**
     * Looks up all eight row views once, so binding only sets their values.
     */
    public class RechargeViewHolder extends RecyclerView.ViewHolder {

        private TextView creditsText;
        private TextView transactionIdText;
        private TextView balanceText;
        private TextView currencyText;
        private TextView creditCurrencyText;
        private TextView timeStampText;
        private TextView statusText;
        private ImageView statusIcon;

        public RechargeViewHolder(View itemView) {
            super(itemView);
            creditsText = (TextView) itemView.findViewById(R.id.tv_buycredits);
            transactionIdText = (TextView) itemView.findViewById(R.id.tv_transactionId);
            balanceText = (TextView) itemView.findViewById(R.id.tv_balance);
            currencyText = (TextView) itemView.findViewById(R.id.tv_currency);
            creditCurrencyText = (TextView) itemView.findViewById(R.id.tv_credit_currency);
            timeStampText = (TextView) itemView.findViewById(R.id.tv_time_stamp);
            statusText = (TextView) itemView.findViewById(R.id.tv_recharge_status);
            statusIcon = (ImageView) itemView.findViewById(R.id.img_state_status);
        }

    }

    public RechargeViewHolder createRechargeViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recharge_history, parent, false);

        return new RechargeHistoryAdapter.RechargeViewHolder(view);
    }

    public void bindRecharge(final RechargeHistoryAdapter.RechargeViewHolder holder, final int position){
        final RechargeHistoryItem item = items.get(position);
        // Credits are shown with a suffix; 50 becomes "50 credits".
        holder.creditsText.setText(item.getCredits()+" credits");
        String trans = "Txn id: "+item.getTransactionId();
        // The regex removes every newline, tab and space, including the one after the colon, so id
        // "ab 12" shows as "Txnid:ab12".
        trans=trans.replaceAll("[\\n\\t ]", "");
        holder.transactionIdText.setText(trans);
        holder.balanceText.setText("Balance: "+item.getBalance());
        // Concatenating with an empty string turns any value into text; a null value shows as
        // "null".
        holder.currencyText.setText(item.getCurrency()+"");
        holder.creditCurrencyText.setText(item.getCreditCurrency()+"");
        holder.timeStampText.setText(""+item.getTimeStamp());

        // status must not be null, because contains is called on it. The match is a case-sensitive
        // substring test, so "True" and "isTrue" count as success but "true" does not.
        String status = item.getStatus();
        String statusText = "failure";

        if(status.contains("True")){
            statusText = "success";
        }

        holder.statusText.setText(statusText);

        // The icon starts as failure and switches on the same test as the text, so the word and
        // the icon always agree.
        int id = R.drawable.ic_failure;
        if(status.contains("True")){
            id = R.drawable.ic_success;
        }

        holder.statusIcon.setImageResource(id);
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 rows, so bindRecharge is never asked for a position.
        return (items!=null && !items.isEmpty()) ? items.size(): 0;
    }
}
