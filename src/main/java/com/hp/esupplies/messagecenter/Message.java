/*
 * A persistable message-center entry with text, a message type, a call-to-action button, terms
 * data, three graphic URLs and a read flag. The constructor stamps the creation time, and setId
 * derives a per-instance id from the raw id plus the current time. The shared comparator orders
 * messages newest first by that timestamp. The Persistable overrides expose the derived id, treat
 * unread messages as dirty, and supply the comparator to the persistence layer. imageUrl picks the
 * largest graphic that is an http or https URL.
 */
package com.hp.esupplies.messagecenter;

import android.webkit.URLUtil;

import com.dalmelia.util.L;
import com.hp.esupplies.util.Persistable;

import java.util.Comparator;

public class Message implements Persistable {

    /**
     * Newest first: for timestamps 200 and 100 it returns -1, so the 200 message sorts ahead;
     * equal timestamps give 0.
     */
    private static final Comparator<Message> sMessageComparator = new Comparator<Message>() {
        public int compare(Message msg1, Message msg2) {
            L.D(this, "msg 1 " + msg1.mTimestamp + "  msg 2 " + msg2.mTimestamp);
            return msg1.mTimestamp > msg2.mTimestamp ? -1 : msg1.mTimestamp == msg2.mTimestamp ? 0 : 1;
        }
    };
    /**
     * Derived id, the raw id with a millisecond suffix; it stays null until setId is called.
     */
    private String mId;
    /**
     * The id as passed to setId, without the suffix; used for usage-tracking calls.
     */
    private String rawId;
    private boolean mIsRead = false;
    private String mTitle;
    private String mDescription;
    private String mMessageType;


    private String mRewardName;


    private String mGraphicSmall;
    private String mGraphicMedium;
    private String mGraphicLarge;


    private ButtonData mButtonData;

    /**
     * Immutable description of the message's action button: target URL, label, HTTP method,
     * payload and headers, all stored as plain strings.
     */
    public static class ButtonData {
        private final String mUrl;
        private final String mText;
        private final String mMethod;
        private final String mPayload;
        private final String mHeaders;

        @Override
        public String toString() {
            return "ButtonData{" +
                    "mUrl='" + mUrl + '\'' +
                    ", mText='" + mText + '\'' +
                    ", mMethod='" + mMethod + '\'' +
                    ", mPayload='" + mPayload + '\'' +
                    ", mHeaders='" + mHeaders + '\'' +
                    '}';
        }

        public ButtonData(String aUrl, String aText, String aMethod, String aPayload, String aHeaders) {
            mUrl = aUrl;
            mText = aText;
            mMethod = aMethod;
            mPayload = aPayload;
            mHeaders = aHeaders;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getText() {
            return mText;
        }

        public String getMethod() {
            return mMethod;
        }

        public String getPayload() {
            return mPayload;
        }

        public String getHeaders() {
            return mHeaders;
        }
    }

    /**
     * Immutable terms-and-conditions text with its link.
     */
    public static class TandCData {
        private final String mText;
        private final String mUrl;

        @Override
        public String toString() {
            return "TandCData{" +
                    "mText='" + mText + '\'' +
                    ", mUrl='" + mUrl + '\'' +
                    '}';
        }

        public TandCData(String aText, String aUrl) {
            mText = aText;
            mUrl = aUrl;
        }
    }

    private TandCData mTandCData;
    private long mTimestamp;

    /**
     * Stores the given id as rawId and the same id with the current millis appended as mId, so
     * "abc" at 12345 gives "abc12345". Two calls, or two messages with one raw id, therefore get
     * different ids.
     */
    public void setId(String mId) {
        this.rawId = mId;
        this.mId = mId + String.valueOf(System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return "Message{" +
                "mId='" + mId +
                "'rawId='" + rawId +
                "\n, mIsRead=" + mIsRead +
                ", mTitle='" + mTitle + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mMessageType='" + mMessageType + '\'' +
                ", mRewardName='" + mRewardName + '\'' +
                ", mGraphicSmall='" + mGraphicSmall + '\'' +
                ", mGraphicMedium='" + mGraphicMedium + '\'' +
                ", mGraphicLarge='" + mGraphicLarge + '\'' +
                ", mButtonData=" + mButtonData +
                ", mTandCData=" + mTandCData +
                ", mTimestamp=" + mTimestamp +
                '}';
    }

    /**
     * New messages are stamped with the creation time; setTimestamp can replace it, for example
     * with a stored value.
     */
    public Message() {
        setTimestamp(System.currentTimeMillis());
    }


    public void setTandCData(TandCData aTandCData) {
        mTandCData = aTandCData;
    }

    public long timestamp() {
        return mTimestamp;
    }


    public void setTimestamp(long aTimestamp) {
        this.mTimestamp = aTimestamp;
    }

    public String id() {
        return mId;
    }

    public boolean isRead() {
        return mIsRead;
    }

    /**
     * Mutates this instance and returns it, so the call can be chained straight into a save.
     */
    public Message setRead(boolean aNewval) {
        mIsRead = aNewval;
        return this;
    }

    public String title() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String description() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public ButtonData button() {
        return mButtonData;
    }

    public void setButtonData(ButtonData aButtonData) {
        this.mButtonData = aButtonData;
    }


    public TandCData TandC() {
        return mTandCData;
    }

    /**
     * The persistence id is the derived, suffixed id, not rawId.
     */
    @Override
    public String getId() {
        return id();
    }

    public String rawId() {
        return rawId;
    }

    /**
     * Unread messages count as dirty and read ones as clean.
     */
    @Override
    public boolean isDirty() {
        return !isRead();
    }

    @Override
    public Comparator comparator() {
        return sMessageComparator;
    }

    /**
     * Requires setId to have run first; with mId still null this throws NullPointerException.
     */
    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    public void setMessageType(String messageType) {
        mMessageType = messageType;
    }

    public String getMessageType() {
        return mMessageType;
    }

    public void setRewardName(String rewardName) {
        mRewardName = rewardName;
    }

    public String getRewardName() {
        return mRewardName;
    }

    public void setGraphicSmall(String graphicSmall) {
        this.mGraphicSmall = graphicSmall;
    }

    public String getGraphicSmall() {
        return mGraphicSmall;
    }

    public void setGraphicMedium(String graphicMedium) {
        this.mGraphicMedium = graphicMedium;
    }

    public String getGraphicMedium() {
        return mGraphicMedium;
    }

    public void setGraphicLarge(String graphicLarge) {
        this.mGraphicLarge = graphicLarge;
    }

    public String getGraphicLarge() {
        return mGraphicLarge;
    }

    /**
     * Prefers large, then medium, if each is an http or https URL; otherwise it returns small
     * unchecked. Example: large is a relative path and medium is an https URL, so medium is
     * returned.
     */
    public String imageUrl() {
        return URLUtil.isNetworkUrl(getGraphicLarge()) ? getGraphicLarge() : (URLUtil.isNetworkUrl(getGraphicMedium()) ?
                getGraphicMedium() : getGraphicSmall());
    }


}
