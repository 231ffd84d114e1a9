/*
 * Shows a list of phone number strings in a RecyclerView and lets the user pick one of them. Each
 * row is inflated from a layout, filled by the holder's bind method and given a click handler. One
 * selectedPosition field, starting at -1, is shared by every holder and records the picked row. A
 * click asks the old row to redraw through notifyItemChanged, paints the clicked row active at
 * once and stores its position. getSelectedNumber reads that field to hand the chosen string to
 * the caller, or null while nothing is picked.
 */
package com.dalsano.mobile.dialer.selectNumberPage;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.R;

import java.util.List;

public class PhoneNumberAdapter extends RecyclerView.Adapter<PhoneNumberAdapter.NumberViewHolder> {

    private List<String> numbers;
    private Context context;
    /**
     * -1 means no row is picked; every holder reads and writes this one field, so it is the single
     * selection for the whole list.
     */
    private int selectedPosition = -1;
    private PhoneNumberAdapter.OnNumberSelectedListener listener;

    public PhoneNumberAdapter(Context context, List<String> numbers) {
        this.context = context;
        this.numbers = numbers;
    }

    @Override
    public PhoneNumberAdapter.NumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.select_number_item_list, parent, false);
        return new PhoneNumberAdapter.NumberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhoneNumberAdapter.NumberViewHolder h, int position) {
        h.bind(numbers.get(position));
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    /**
     * Looks the string up by the stored position in the list given to the constructor, so that
     * list must still hold that index; returns null while selectedPosition is -1.
     */
    public String getSelectedNumber() {
        if (selectedPosition != -1) {
            Log.e("phoneNumberModels--", "" + numbers.get(selectedPosition));
            return numbers.get(selectedPosition);
        }
        return null;
    }

    public class NumberViewHolder extends RecyclerView.ViewHolder {
        private TextView numberText;
        private LinearLayout numberLayout, backgroundLayout;

        public NumberViewHolder(View itemView) {
            super(itemView);

            numberText = itemView.findViewById(R.id.tv_select_phoneNumber);
            numberLayout = itemView.findViewById(R.id.linr_select_phoneNumber);
            backgroundLayout = itemView.findViewById(R.id.linr_background_setting);
        }

        /**
         * Styling depends on selectedPosition: while it is -1 the row keeps whatever background
         * and text colour its view already has, and once set, only the row at that adapter
         * position is drawn active.
         */
        void bind(String s) {
            if (selectedPosition != -1) {
                if (selectedPosition == getAdapterPosition()) {
                    backgroundLayout.setBackgroundResource(R.drawable.bg_outline_number_active);
                    numberText.setTextColor(context.getResources().getColor(R.color.white_color));
                    selectedPosition = getAdapterPosition();
                } else {
                    backgroundLayout.setBackgroundResource(R.drawable.bg_outline_number_inactive);
                    numberText.setTextColor(context.getResources().getColor(R.color.txt__hint_color));
                }
            }

            numberText.setText(s);
            numberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the row that is already picked does nothing, so a pick can be moved
                    // to another row but never cleared.
                    if (selectedPosition != getAdapterPosition()) {
                        // Redraw the previously selected row as inactive
                        notifyItemChanged(selectedPosition);
                        backgroundLayout.setBackgroundResource(R.drawable.bg_outline_number_active);
                        numberText.setTextColor(context.getResources().getColor(R.color.white_color));
                        selectedPosition = getAdapterPosition();
                        if (listener != null) {
                            listener.onNumberSelected(view, getAdapterPosition(), s);
                        }
                    }
                }
            });

        }
    }

    public interface OnNumberSelectedListener {
        void onNumberSelected(View v, int position, String number);
    }
}
