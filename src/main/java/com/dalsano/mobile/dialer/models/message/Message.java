/*
 * Immutable value holding one stored message's texts, date, type and image URL for the messages
 * list to read; set once by the constructor.
 */
package com.dalsano.mobile.dialer.models.message;

/**
 * A stored push message as the messages list shows it.
 */
public class Message {

    private final String topText;
    private final String bottomText;
    private final String date;
    private final int type;
    private final int messageId;
    private final int first;
    private final String imageUrl;

    /**
     * Parameters follow the table's column names: tittle becomes the top text and subtittle the
     * bottom text in that argument order, so swapping them swaps the two lines.
     */
    public Message(String tittle, String subtittle, String date, int type, int message_id, int first, String imageurl) {
        this.topText = tittle;
        this.bottomText = subtittle;
        this.date = date;
        this.type = type;
        this.messageId = message_id;
        this.first = first;
        this.imageUrl = imageurl;
    }

    public String getTopText() {
        return topText;
    }

    public String getBottomText() {
        return bottomText;
    }

    public String getDate() {
        return date;
    }

    public int getType() {
        return type;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
