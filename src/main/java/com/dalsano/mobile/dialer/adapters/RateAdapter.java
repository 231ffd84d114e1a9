package com.dalsano.mobile.dialer.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.listeners.ItemSelectListener;
import com.dalsano.mobile.dialer.models.rates.RateItem;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Lists RateItem credit amounts as tappable chips with exactly one highlighted position, starting
 * at 0. A tap reports the row's position to the ItemSelectListener, records it as selected and
 * rebinds every row. bindRate then paints the selected row with the pressed background and white
 * text, and every other row in the normal style.
 */
public class RateAdapter extends RecyclerView.Adapter {

    /**
     * Index of the highlighted row; starting at 0 means the first row looks selected before any
     * tap.
     */
    int selectedPosition = 0;
    private Context context;
    private List<RateItem> rates;
    private ItemSelectListener listener;
    DecimalFormat decimalFormat = new DecimalFormat("#.##");
    public RateAdapter(Context context, List<RateItem> rates,ItemSelectListener listener) {
        this.context = context;
        this.rates = rates;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createRateViewHolder(viewGroup,i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        RateAdapter.RateViewHolder holder = (RateAdapter.RateViewHolder) viewHolder;
        bindRate(holder, i);
    }

    public class RateViewHolder extends RecyclerView.ViewHolder {

        private TextView rateText;
        public RateViewHolder(View itemView) {
            super(itemView);
            rateText = (TextView) itemView.findViewById(R.id.tv_credit_1);
        }

    }

    public RateViewHolder createRateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_rate, parent, false);
        return new RateAdapter.RateViewHolder(view);
    }

    public void bindRate(final RateAdapter.RateViewHolder holder, final int position){
        final RateItem item = rates.get(position);
        holder.rateText.setText(item.getCredits()+"");


        // The handler keeps the position from this bind; notifyDataSetChanged rebinds all rows, so
        // each handler is replaced with the current position.
        holder.rateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(position);
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });

        // Both branches set the background and text color, so a recycled row never keeps another
        // row's highlight.
        if(selectedPosition == position){
            holder.rateText.setBackgroundResource(R.drawable.bg_credit_item_pressed);
            holder.rateText.setTextColor(Color.parseColor("#ffffff"));
        } else {
            holder.rateText.setBackgroundResource(R.drawable.bg_credit_items);
            holder.rateText.setTextColor(ContextCompat.getColor(context,R.color.sign_in_mobile_no));
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 rows, so bindRate is never called for it.
        return (rates!=null && !rates.isEmpty()) ? rates.size(): 0;
    }
}
