/*
 * Shows stored messages one per page in a ViewPager with a page indicator, marks each message read
 * as its page is selected, and lets the user delete the visible one. onCreate loads the list
 * asynchronously and builds the adapter from it in initMessageList. A bus subscription to event 2
 * refreshes the pager whenever the store changes, and onDestroy removes that subscription. The
 * adapter works on a copy of the loaded list and re-copies it on every refresh, returning
 * POSITION_NONE so all pages are rebuilt. Coupon messages get a coupon layout with the button
 * payload; other messages get a button that opens its http or https URL and an optional image.
 */
package com.hp.esupplies.messagecenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Invokable;
import com.dalmelia.util.L;
import com.hp.esupplies.R;
import com.hp.esupplies.application.Application;
import com.hp.esupplies.application.SureActivity;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;

public class MessageDetailActivity extends SureActivity {

    private Context mContext;
    private List<Message> mMessagesList;
    private ViewPager mViewPager;
    private PageIndicator mPageIndicator;
    /**
     * Bus callback that refreshes the pager adapter and redraws the indicator; the null checks
     * cover events that arrive before the load has set an adapter.
     */
    private Invokable mRefresher = new Invokable() {
        @Override
        public void invoke(int aEventCode, Object aEventInfo) {

            if (mViewPager != null && mViewPager.getAdapter() != null) {
                mViewPager.getAdapter().notifyDataSetChanged();
            }

            if (mPageIndicator != null) {
                ((View) mPageIndicator).invalidate();
            }


        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message_center_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {

        super.onCreate(aSavedInstanceState);

        setContentView(R.layout.activity_message_centre);

        mContext = this;
        mViewPager = (ViewPager) findViewById(R.id.message_view_pager);
        mPageIndicator = (PageIndicator) findViewById(R.id.message_page_indicator);

        // The pager stays empty until onNext delivers the list; errors are ignored, so a failed
        // load leaves the screen blank.
        Observable<List<Message>> obs = Application.sMessagePersister.load();
        obs.subscribe(new Observer<List<Message>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(List<Message> messages) {

                initMessageList(messages);
            }
        });

        // event 2: message persister changed
        Bus.i().subscribe(mRefresher, 2);
    }

    @Override
    protected void onDestroy() {

        // Removed before super.onDestroy so the bus no longer calls into a destroyed activity's
        // views.
        Bus.i().unsubscribe(mRefresher);
        super.onDestroy();
    }

    /**
     * The same list object is kept as mMessagesList and used as the adapter's source, so
     * deleteMessage and the adapter read the same list the persister delivered.
     */
    private void initMessageList(final List<Message> aMessages) {

        mMessagesList = aMessages;
        final MessagePagerAdapter messagePagerAdapter = new MessagePagerAdapter(mContext, aMessages);
        mViewPager.setAdapter(messagePagerAdapter);

        mPageIndicator.setViewPager(mViewPager);

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                L.D("Moving to page" + i);
                // Indexes the list captured at init, not the adapter's refreshed copy, so
                // positions assume that list still matches the pages.
                markMessageRead(aMessages.get(i));

                getServices().getUsageTracker().logClickMessageCenterOpened(aMessages.get(i).rawId());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

        };

        mPageIndicator.setOnPageChangeListener(pageChangeListener);
        // The starting page comes from the launching intent's message_index extra and defaults to
        // the first message.
        int index = getIntent().getIntExtra("message_index", 0);
        mViewPager.setCurrentItem(index);

        // Setting page 0 on a new pager does not change the current item, so the selection
        // callback is called by hand to mark that message read and log it.
        if (index == 0) {
            pageChangeListener.onPageSelected(0);
        }
    }

    private void markMessageRead(final Message msg) {

        // Only unread messages are saved, so paging back and forth does not write the same message
        // again.
        if (!msg.isRead()) {
            // setRead mutates the message before the save, so the in-memory object reads as read
            // even if the save fails; errors are ignored.
            Observable<Message> obs = Application.sMessagePersister.save(msg.setRead(true));
            obs.subscribe(new Observer<Message>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Message msg) {

                    L.D("message updated with id " + msg.id() + "  and read status is " + msg.isRead());
                }
            });
        }

    }

    /**
     * Pager adapter that renders from a private copy of the source list and re-syncs that copy on
     * notifyDataSetChanged.
     */
    class MessagePagerAdapter extends PagerAdapter {
        private final Context mContext;
        private final List<Message> mListToSynchronize;
        private final List<Message> mMessages;

        private final LayoutInflater mLayoutInflater;

        public MessagePagerAdapter(Context context, List<Message> aMessagesSource) {

            this.mContext = context;
            mListToSynchronize = aMessagesSource;
            // A snapshot is taken so the page count changes only when notifyDataSetChanged
            // re-copies the source.
            mMessages = new ArrayList<Message>(mListToSynchronize);
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final View view;
            final Message message = mMessages.get(position);
            // Any type other than exactly "coupon", including null, uses the common layout.
            if (!"coupon".equals(message.getMessageType())) {
                view = instantiateCommonMessageView(container, message);
            } else {
                view = instantiateCouponMessageView(container, message);
            }

            container.addView(view);
            return view;
        }

        private View instantiateCouponMessageView(ViewGroup aContainer, Message aMessage) {

            LinearLayout view = (LinearLayout) mLayoutInflater.inflate(R.layout.message_coupon_layout, aContainer, false);

            ((TextView) view.findViewById(R.id.message_title)).setText(aMessage.title());
            ((TextView) view.findViewById(R.id.message_info)).setText(aMessage.description());
            ((EditText) view.findViewById(R.id.message_coupon)).setText(aMessage.button().getPayload().trim());

            return view;
        }

        private View instantiateCommonMessageView(ViewGroup aContainer, final Message aMessage) {

            LinearLayout view = (LinearLayout) mLayoutInflater.inflate(R.layout.message_layout, aContainer, false);
            ((TextView) view.findViewById(R.id.message_title)).setText(aMessage.title());
            ((TextView) view.findViewById(R.id.message_info)).setText(aMessage.description());
            ((Button) view.findViewById(R.id.message_button)).setText(aMessage.button().getText());
            view.findViewById(R.id.message_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    L.D("well time to get reward.  lets see what is the URL " + aMessage.button().getUrl());
                    // Non-http(s) URLs do nothing on tap; the click is logged only when a view
                    // intent is about to start.
                    if (URLUtil.isNetworkUrl(aMessage.button().getUrl())) {
                        try {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            getServices().getUsageTracker().logMessageCTAClicked(aMessage.rawId());
                            viewIntent.setData(Uri.parse(aMessage.button().getUrl()));
                            MessageDetailActivity.this.startActivity(viewIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            ImageView messageImage = (ImageView) view.findViewById(R.id.message_image);
            // Without a network image URL the ImageView keeps whatever the layout gives it, with
            // no placeholder load.
            if (URLUtil.isNetworkUrl(aMessage.imageUrl())) {
                String urlToLoad = aMessage.imageUrl();
                Picasso.with(MessageDetailActivity.this).load(urlToLoad).placeholder(R.drawable.placeholder_mail).into(messageImage);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((ViewGroup) object);
        }

        @Override
        public int getCount() {

            return mMessages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {

            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {

            // Always POSITION_NONE, so every refresh destroys and rebuilds all pages, which lets a
            // deletion shift later pages down.
            return POSITION_NONE;
        }

        /**
         * Re-copies the source before the base refresh, so getCount and instantiateItem see the
         * current list.
         */
        @Override
        public void notifyDataSetChanged() {

            mMessages.clear();
            mMessages.addAll(mListToSynchronize);
            super.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retVal = true;
                break;
            case R.id.action_delete:
                retVal = true;
                deleteMessage();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }


    /**
     * Deletes the message on the visible page by passing a one-element list to the store; the
     * pager and indicator refresh when removal reports back.
     */
    void deleteMessage() {

        List<Message> tempMessages = new ArrayList<Message>();
        // The index comes from the pager but indexes mMessagesList, which relies on the two
        // staying aligned.
        tempMessages.add(mMessagesList.get(mViewPager.getCurrentItem()));
        Observable<List<Message>> obs = Application.sMessagePersister.remove(tempMessages);
        obs.subscribe(new Observer<List<Message>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(List<Message> messages) {

                mViewPager.getAdapter().notifyDataSetChanged();
                mPageIndicator.notifyDataSetChanged();
            }
        });

        // This check runs right after subscribe returns and reads mMessagesList as it stands then;
        // the screen closes only if that list is already empty.
        if (mMessagesList.size() == 0) {
            finish();
        }

    }
}
