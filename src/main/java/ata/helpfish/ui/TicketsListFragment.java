/*
 * Lists the user's tickets in two sections, active and closed, each under a title row. One
 * loader's cursor becomes a ticket list. onLoadFinished then hides the loading indicator, toggles
 * the empty label, feeds the adapter and, if the list is empty and the fragment is resumed, asks
 * the host to create a ticket. The host must implement TicketsListHelper and receives the create
 * and open requests. It is the parent fragment, or the activity when there is no parent. The
 * adapter maps each row position onto the two lists around the optional title rows.
 */
package ata.helpfish.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.helpfish.R;
import ata.helpfish.data.TicketsLoader;
import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TicketsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "TicketsListFragment";

    /**
     * Set in onAttach by casting the host. A host that does not implement the interface makes the
     * cast throw ClassCastException.
     */
    private TicketsListHelper mHelper;

    private TicketsAdapter mAdapter;
    private View mLoadingIndicator;
    private View mEmptyListLabel;

    public interface TicketsListHelper {
        void createTicket();
        void openTicket(long ticketId);
    }

    public static TicketsListFragment newInstance() {
        return new TicketsListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment takes precedence over the activity as the helper.
        Fragment parent = getParentFragment();
        if (parent != null) {
            mHelper = (TicketsListHelper) parent;
        } else {
            mHelper = (TicketsListHelper)context;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0. onCreateLoader ignores the id and always builds a TicketsLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.hf_fragment_tickets_list, container, false);

        result.findViewById(R.id.button_create).setOnClickListener((v) -> mHelper.createTicket());

        mLoadingIndicator = result.findViewById(R.id.loadingIndicator);
        mEmptyListLabel = result.findViewById(R.id.emptyListLabel);

        RecyclerView recyclerView = result.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new TicketsAdapter();
        recyclerView.setAdapter(mAdapter);

        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new TicketsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        List<Ticket> tickets = TicketsLoader.cursorToTicketsList(data);
        Log.d(TAG, "onLoadFinished, tickets = \r\n\t" + TextUtils.join("\r\n\t", tickets));

        // The indicator is hidden on the first delivery, and the empty label shows exactly when no
        // tickets came back.
        mLoadingIndicator.setVisibility(View.GONE);
        mEmptyListLabel.setVisibility(tickets.isEmpty() ? View.VISIBLE : View.GONE);

        mAdapter.setItems(tickets);
        // With no tickets, the user goes straight to ticket creation, but only while resumed, so a
        // delivery in the background does not trigger it.
        if (tickets.isEmpty() && isResumed()) {
            mHelper.createTicket();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
    }

    private void onTicketClicked(Ticket ticket) {
        // Only logs. Opening a ticket goes through the click listener set in ViewHolder.
        Log.d(TAG, "on ticket clicked, ticket=" + ticket);
    }

    private class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.ViewHolder> {

        /**
         * The view types double as indices into ITEM_LAYOUTS: 0 is a ticket row and 1 is a section
         * title.
         */
        final int TYPE_TICKET = 0;
        final int TYPE_CATEGORY_TITLE = 1;

        final int[] ITEM_LAYOUTS = {R.layout.hf_list_item_ticket, R.layout.hf_list_item_tickets_section_title};

        /**
         * Both lists start empty, not null, so counts and positions work before the first load.
         */
        List<Ticket> mActiveTickets = Collections.emptyList();
        List<Ticket> mClosedTickets = Collections.emptyList();

        TicketsAdapter() {
            setHasStableIds(true);
        }

        @Override
        public int getItemViewType(int position) {
            final boolean isCategoryTitle =
                    position == getActiveTicketsSectionTitlePosition()
                    || position == getClosedTicketSectionTitlePosition();

            return  isCategoryTitle ? TYPE_CATEGORY_TITLE : TYPE_TICKET;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(ITEM_LAYOUTS[viewType], parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final int itemViewType = getItemViewType(position);
            if (itemViewType == TYPE_TICKET) {
                Ticket ticket = getTicket(position);
                // The title is the ticket_title format filled with the ticket id. With no last
                // message, the text and timestamp are blank.
                holder.title.setText(getString(R.string.ticket_title, ticket.id));
                Message lastMessage = ticket.lastMessage;
                holder.lastMessage.setText((lastMessage != null) ?
                                lastMessage.content : "");
                holder.timestamp.setText((lastMessage != null) ?
                                DateUtils.formatSameDayTime(lastMessage.timestamp, System.currentTimeMillis(),
                                        java.text.DateFormat.SHORT, java.text.DateFormat.SHORT)
                                : "");
                if (ticket.unreadMessages > 0) {
                    holder.unreadNumber.setVisibility(View.VISIBLE);
                    // unreadNumber is declared as a plain View, so the count is only written when
                    // the layout supplies a TextView.
                    if (holder.unreadNumber instanceof TextView) {
                        ((TextView)holder.unreadNumber).setText(Integer.toString(ticket.unreadMessages));
                    }
                } else {
                    holder.unreadNumber.setVisibility(View.GONE);
                }

                // alternate colors by index among tickets, skipping section titles
                int index = position - (mActiveTickets.isEmpty() ? 0 : 1);
                // With 2 active and 3 closed tickets, the rows are: 0 title, 1–2 active, 3 closed
                // title, 4–6 closed. For position 5, index = 5 − 1 = 4, then 3, since 5 > 3. That
                // is the fourth ticket overall.
                if (!mClosedTickets.isEmpty() && (position > getClosedTicketSectionTitlePosition())) {
                    --index;
                }

                // Colors cycle through the array by ticket index. With 2 colors, index 3 gets
                // color 3 % 2 = 1. An empty array leaves the background untouched.
                final int[] bgColors = getResources().getIntArray(R.array.tickets_list_bg_colors);
                if (bgColors.length > 0) {
                    int color = bgColors[index % bgColors.length];
                    holder.itemView.setBackgroundColor(color);
                }
            } else if (position == getActiveTicketsSectionTitlePosition()) {
                holder.title.setText(R.string.active_tickets);
            } else if (position == getClosedTicketSectionTitlePosition()) {
                holder.title.setText(R.string.history);
            }
        }

        @Override
        public int getItemCount() {
            // Each non-empty section adds one title row. 2 active and 3 closed give 2 + 1 + 3 + 1
            // = 7, and no tickets gives 0.
            return mActiveTickets.size() + (mActiveTickets.isEmpty() ? 0 : 1) +
                    mClosedTickets.size() + (mClosedTickets.isEmpty() ? 0 : 1);
        }

        @Override
        public long getItemId(int position) {
            if (position == getActiveTicketsSectionTitlePosition()) {
                // Title rows take the two largest long values as ids, apart from ticket ids.
                return Long.MAX_VALUE - 1;
            } else if (position == getClosedTicketSectionTitlePosition()) {
                return Long.MAX_VALUE;
            }
            return getTicket(position).id;
        }

        /**
         * Null is treated as an empty list. Tickets are split by isActive into fresh lists,
         * keeping the loader's order within each section.
         */
        void setItems(List<Ticket> tickets) {
            if (tickets == null) {
                tickets = Collections.emptyList();
            }
            mActiveTickets = new ArrayList<>();
            mClosedTickets = new ArrayList<>();
            for (Ticket t : tickets) {
                if (t.isActive()) {
                    mActiveTickets.add(t);
                } else {
                    mClosedTickets.add(t);
                }
            }
            notifyDataSetChanged();
        }

        int getActiveTicketsSectionTitlePosition() {
            // With no active tickets, there is no active title row and NO_POSITION (−1) is
            // returned.
            return mActiveTickets.isEmpty() ? RecyclerView.NO_POSITION : 0;
        }

        /**
         * The closed title sits right after the active section: position 3 for 2 active tickets, 0
         * for none. With no closed tickets this equals getItemCount, so no row ever has it.
         */
        int getClosedTicketSectionTitlePosition() {
            return mActiveTickets.size() + (mActiveTickets.isEmpty() ? 0 : 1);
        }

        /**
         * Returns null for title rows, and for NO_POSITION, which a row has while the list
         * refreshes.
         */
        Ticket getTicket(int position) {
            if (position == RecyclerView.NO_POSITION || position == getActiveTicketsSectionTitlePosition() ||
                    position == getClosedTicketSectionTitlePosition()) {
                return null;
            }
            // Active rows skip one title, so position 1 maps to index 0. Closed rows subtract the
            // closed title position plus one: with 2 active tickets, position 5 maps to 5 − 3 − 1
            // = 1.
            if (position < getClosedTicketSectionTitlePosition()) {
                return mActiveTickets.get(position - 1);
            } else {
                return mClosedTickets.get(position - getClosedTicketSectionTitlePosition() - 1);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            final ImageView icon;
            final TextView title;
            final TextView lastMessage;
            final TextView timestamp;
            final View unreadNumber;

            ViewHolder(View view) {
                super(view);
                view.setOnClickListener(this);
                icon = view.findViewById(R.id.icon);
                title = view.findViewById(R.id.text_title);
                lastMessage = view.findViewById(R.id.text_message);
                timestamp = view.findViewById(R.id.text_timestamp);
                unreadNumber = view.findViewById(R.id.text_unread_number);

                // Title rows and positions during a refresh give a null ticket and are ignored.
                // Otherwise the host opens the ticket by id.
                view.setOnClickListener(v -> {
                    Ticket ticket = getTicket(getAdapterPosition());
                    if (ticket != null) {
                        mHelper.openTicket(ticket.id);
                    }});
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                Ticket ticket = getTicket(position);
                TicketsListFragment.this.onTicketClicked(ticket);
            }
        }
    }
}
