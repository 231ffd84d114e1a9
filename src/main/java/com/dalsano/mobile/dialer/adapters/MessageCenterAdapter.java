/*
 * Shows a list of Message items in a RecyclerView, each inflated from item_message_center.
 * onCreateViewHolder and onBindViewHolder hand off to createMessageViewHolder and bindMessage, and
 * the bind step casts each holder to MessageViewHolder, which holds because only
 * createMessageViewHolder makes them. Each row tints its background by message type and shows an
 * image loaded with Picasso only when the message has a URL.
 */
package com.dalsano.mobile.dialer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.models.message.Message;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MessageCenterAdapter extends RecyclerView.Adapter {


    /**
     * Looks up the row's views once at creation, so binding only sets their contents.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {

        ImageView messageImage;
        ImageView addImage;
        TextView topText;
        TextView bottomText;
        TextView dateText;
        RelativeLayout colorBackground;
        LinearLayout cardView;
        public MessageViewHolder(View itemView) {
            super(itemView);
            messageImage = (ImageView) itemView.findViewById(R.id.imgForMessage);
            addImage = (ImageView) itemView.findViewById(R.id.image_adds);
            colorBackground = (RelativeLayout) itemView.findViewById(R.id.RelLayColorForMessage);
            topText = (TextView) itemView.findViewById(R.id.txtMessageTop);
            bottomText = (TextView) itemView.findViewById(R.id.txtMessageBottom);
            dateText = (TextView) itemView.findViewById(R.id.txtMessageDate);
            cardView = (LinearLayout) itemView.findViewById(R.id.card_view);
        }

    }

    /**
     * The list is held by reference and read directly by getItemCount and bindMessage, so it must
     * not be null.
     */
    public List<Message> messages;
    Context context;


    public MessageCenterAdapter(Context context,List<Message> messages) {
        this.messages = messages;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createMessageViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        MessageCenterAdapter.MessageViewHolder holder = (MessageCenterAdapter.MessageViewHolder) viewHolder;
        bindMessage(holder, i);
    }

    public MessageCenterAdapter.MessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still applies the layout params from the XML.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message_center, parent, false);
       return new MessageCenterAdapter.MessageViewHolder(view);
    }

    public void bindMessage(final MessageCenterAdapter.MessageViewHolder holder, final int position){
        Message message = messages.get(position);
        holder.topText.setText(message.getTopText());
        holder.bottomText.setText(message.getBottomText());
        holder.dateText.setText(message.getDate());
        // Type 1 gets the red background and any other value gets the normal one; both branches
        // set it, so a recycled row never keeps the previous row's tint.
        if(message.getType() == 1){
            holder.colorBackground.setBackgroundResource(R.drawable.message_red);
        } else {
            holder.colorBackground.setBackgroundResource(R.drawable.message_normal);
        }
        // Visibility is set in both branches for the same reason: a reused holder may still show
        // the last row's image. The same icon serves as placeholder and error image.
        if(message.getImageUrl() != null && !message.getImageUrl().isEmpty() ){
            holder.addImage.setVisibility(View.VISIBLE);
            Picasso.get().load(message.getImageUrl())
                    .fit().placeholder(R.drawable.linphone_notification_icon)
                    .error(R.drawable.linphone_notification_icon)
                    .into(holder.addImage);

        } else {
            holder.addImage.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
