/*
 * Shows the persisted messages in a list whose taps open a detail screen and whose long presses
 * start a selection mode for deleting messages. The list is filled when the persister's load
 * emits, and each emission replaces the adapter. mActiveMode being non-null marks selection mode,
 * and both listeners check it. mTitleView is reused as the action mode's "N selected" header. The
 * adapter re-copies its source list in onStart and whenever the bus delivers event 2 between
 * onStart and onStop.
 */
package com.hp.esupplies.messagecenter.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Invokable;
import com.dalmelia.util.L;
import com.hp.esupplies.R;
import com.hp.esupplies.application.Application;
import com.hp.esupplies.application.SureFragment;
import com.hp.esupplies.messagecenter.Message;
import com.hp.esupplies.messagecenter.MessageDetailActivity;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;

public class MessageListFragment extends SureFragment {

    public static final String MESSAGE_INDEX = "message_index";
    private TextView mTitleView;
    /**
     * Holds a private copy of the source list, so changes to the source stay hidden until
     * notifyDataSetChanged copies it again.
     */
    class MessageAdapter extends BaseAdapter {

        private final Context mContext;
        private final List<Message> mMessages;
        /**
         * The caller's list, kept by reference and copied again on every notifyDataSetChanged.
         */
        private final List<Message> mListToSynchronized;

        public MessageAdapter(final Context context,
                final List<Message> aMessagesSource) {
            this.mContext = context;
            this.mListToSynchronized = aMessagesSource;
            this.mMessages = new ArrayList<Message>(aMessagesSource);
        }

        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public Message getItem(final int pos) {
            return this.mMessages.get(pos);
        }

        @Override
        public long getItemId(final int pos) {
            // Every row reports id 0, so rows are identified by position, as the click listener
            // does when it passes pos to the detail screen.
            return 0;
        }

        private class ListItemHolder {
            TextView messageTitle;
            TextView messageInfo;
            View readStatus;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int pos, final View convertView,
                final ViewGroup parent) {

            View view = convertView;
            ListItemHolder holder;

            // Recycled rows carry their holder in the tag, so findViewById runs only when a row is
            // first inflated.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(
                        R.layout.message_center_list, null);
                holder = new ListItemHolder();
                holder.messageTitle = (TextView) view
                        .findViewById(R.id.msg_title);
                holder.messageInfo = (TextView) view.findViewById(R.id.msg_text);
                holder.readStatus = view.findViewById(R.id.read_status);
                view.setTag(holder);
            } else {
                holder = (ListItemHolder) view.getTag();
            }

            holder.messageTitle.setText(this.mMessages.get(pos).title());
            holder.messageInfo.setText(this.mMessages.get(pos).description());
            // The read-status marker is hidden on every row whatever the message holds.
            holder.readStatus.setVisibility(View.INVISIBLE);

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // The copy is refreshed before super notifies the ListView, so redrawn rows read the
            // new data. For example, a source trimmed from 5 messages to 4 makes getCount return
            // 4.
            this.mMessages.clear();
            this.mMessages.addAll(this.mListToSynchronized);
            super.notifyDataSetChanged();
        }

    }

    private ListView mListView;
    private MessageAdapter mMessageAdapter;
    /**
     * Invokable to refresh the adapter from its source collection when the message list is updated
     */
    private Invokable mRefresher = new Invokable() {

        @Override
        public void invoke(final int id, final Object param) {
            if (mMessageAdapter != null) {
                mMessageAdapter.notifyDataSetChanged();
            }
        }

    };

    private ActionMode mActiveMode;

    public MessageListFragment() {
        super(R.layout.message_center_fragment_layout,R.string.message_center);
    }

    @Override
    public void onCreate(final Bundle saved) {
        super.onCreate(saved);
        getServices().getUsageTracker().logMessageCenter();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent,
            final Bundle saved) {
        // Inflated once with no parent and kept so the action mode can show it as its custom
        // title.
        mTitleView = (TextView) inflater.inflate(R.layout.activity_title, null);
        View result = super.onCreateView(inflater, parent, saved);
        this.mListView = (ListView) result.findViewById(R.id.message_list);
        mListView.setEmptyView(result.findViewById(R.id.msg_centre_empty_layout));
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int pos,
                    final long id) {

                // In normal mode a tap unchecks the row so no highlight stays, then opens the
                // detail screen with the row's position in the adapter's copy.
                if (mActiveMode == null) {
                    L.E("ListView Click " + pos);
                    mListView.setItemChecked(pos, false);
                    Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                    intent.putExtra(MESSAGE_INDEX, pos);
                    startActivity(intent);
                } else {
                    // In CHOICE_MODE_MULTIPLE the ListView has already toggled the row before this
                    // listener runs. Re-applying that state keeps it, and the header is recounted,
                    // for example "3 selected".
                    SparseBooleanArray checkedState = mListView.getCheckedItemPositions();
                    boolean value = checkedState.get(pos);
                    mListView.setItemChecked(pos, value);
                    mTitleView.setText(mListView.getCheckedItemCount() + " " + MessageListFragment.this.getString(R.string.selected));
                    mActiveMode.setCustomView(mTitleView);
                }
            }
        });

        // The observer ignores errors and completion. Until onNext arrives, mMessageAdapter stays
        // null and the list shows its empty view.
        Observable<List<Message>> obs = Application.sMessagePersister.load();
        Observer<List<Message>> observer = new Observer<List<Message>>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(final Throwable error) {
            }

            @Override
            public void onNext(final List<Message> messages) {
                // Every emission installs a new adapter over the emitted list, replacing any
                // earlier one.
                mListView.setAdapter(mMessageAdapter = new MessageAdapter(getActivity(), messages));
            }

        };

        obs.subscribe(observer);

        mListView.setOnItemLongClickListener(onItemLongClickListener);

        return result;
    }

    /**
     * Scans every position and collects the checked ones from the adapter's copy. For example, 4
     * rows with 1 and 3 checked give two messages. The persister then removes them, and each
     * result re-syncs the adapter from its source list. Call it while the rows are still checked,
     * because clearing choices first would collect nothing.
     */
    private void removeSelectedMessages(final ListView messageList) {
        L.D("Delete Button Clicked : " + messageList.getCheckedItemCount());
        List<Message> tempMessages = new ArrayList<Message>();
        int size = messageList.getAdapter().getCount();
        for (int i = 0; i < size; i++) {
            if (messageList.isItemChecked(i)) {
                tempMessages.add((Message) messageList.getAdapter().getItem(i));
            }
        }
        Observable<List<Message>> obs = Application.sMessagePersister.remove(tempMessages);

        Observer<List<Message>> observer = new Observer<List<Message>>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(final Throwable error) {
                L.E("Removing selected messages failed: " + error);
            }

            @Override
            public void onNext(final List<Message> messages) {
                mMessageAdapter.notifyDataSetChanged();
            }

        };
        obs.subscribe(observer);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter exists only after the first load emits, hence the guard. It re-syncs here
        // because bus events are not received while the fragment is stopped.
        if (mListView != null && mListView.getAdapter() != null) {
            this.mMessageAdapter.notifyDataSetChanged();
        }

        // Register for invalidation
        Bus.i().subscribe(mRefresher, 2);
    }

    @Override
    public void onStop() {
        // Unsubscribing pairs with the subscribe in onStart, so refreshes run only while the
        // fragment is started.
        Bus.i().unsubscribe(mRefresher);
        super.onStop();
    }

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                final int pos,
                final long id) {
            // Each long press clears earlier choices and checks only the pressed row, even in an
            // active selection. For example, 3 checked rows followed by a long press on another
            // row leave 1 selected.
            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mListView.setItemChecked(pos, true);
            if (mActiveMode == null) {
                // The stored mode switches taps into toggling rows until onDestroyActionMode sets
                // it back to null.
                mActiveMode = MessageListFragment.this.getActivity().startActionMode(new ActionMode.Callback() {

                    @Override
                    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                        MessageListFragment.this.getActivity().getMenuInflater().inflate(R.menu.message_center, menu);
                        mTitleView.setText(mListView.getCheckedItemCount() + " " + MessageListFragment.this.getString(R.string.selected));
                        mode.setCustomView(mTitleView);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                        // Returning false reports that the menu was not changed.
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(final ActionMode mode,
                            final MenuItem item) {
                        // Any menu item deletes, because the item is never checked. Deletion runs
                        // before finish, since finish triggers onDestroyActionMode, which clears
                        // the checked rows that removeSelectedMessages reads.
                        L.D("Delete Button Clicked : " + mListView.getCheckedItemCount());
                        MessageListFragment.this.removeSelectedMessages(mListView);
                        mode.finish();
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(final ActionMode mode) {
                        // Clearing mActiveMode returns taps to opening the detail screen. The list
                        // goes back to single choice with every row unchecked.
                        mActiveMode = null;
                        mListView.clearChoices();
                        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        int listSize = mListView.getAdapter().getCount();
                        for (int i = 0; i < listSize; i++) {
                            mListView.setItemChecked(i, false);
                        }

                    }
                });
            } else {
                mTitleView.setText(mListView.getCheckedItemCount() + " " + MessageListFragment.this.getString(R.string.selected));
            }
            return true;
        }
    };

}
