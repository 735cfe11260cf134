/*
 * Shows one support ticket's conversation and lets the user reply to it. Two loaders, keyed by the
 * ticket id taken from the fragment arguments, report to onLoadFinished. The ticket result decides
 * whether the reply box and keyboard are shown. The messages result fills the adapter, scrolls to
 * the end and reports the newest seen timestamp to HelpfishService. Sending, resending and
 * deleting are static HelpfishService calls, and the adapter's contents change only when the
 * messages loader delivers. The inner adapter can put a greeting row, read from a string resource,
 * ahead of the messages, which shifts every message position by one.
 */
package ata.helpfish.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.helpfish.HelpfishService;
import ata.helpfish.R;
import ata.helpfish.data.MessagesLoader;
import ata.helpfish.data.TicketLoader;
import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;

import com.annimon.stream.Stream;

import java.util.List;

public class TicketFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "TicketFragment";

    /**
     * Argument key for the ticket id. The two loader ids let the shared callbacks tell the ticket
     * query from the messages query.
     */
    private static final String ARGS_TICKET_ID = "ticket_id";
    private static final int TICKET_LOADER_ID = 1;
    private static final int MESSAGES_LOADER_ID = 2;

    /**
     * Read in onCreate from the arguments, so the fragment must be built through newInstance.
     * Without arguments, getArguments() returns null and onCreate fails.
     */
    private long mTicketId;
    /**
     * Null until the ticket loader delivers. updateKeyboardState treats null the same as an
     * inactive ticket.
     */
    private Ticket mTicket;

    private RecyclerView mMessagesListView;
    private View mMessageViewContainer;
    private EditText mMessageView;

    private MessagesAdapter mAdapter;

    /**
     * The id is stored in the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static TicketFragment newInstance(long ticketId) {
        TicketFragment fragment = new TicketFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(ARGS_TICKET_ID, ticketId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTicketId = getArguments().getLong(ARGS_TICKET_ID);
    }

    /**
     * Loaders start here, after onCreateView, because onLoadFinished touches mAdapter and
     * mMessagesListView, and a loader with cached data can deliver at once.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(TICKET_LOADER_ID, null, this);
        loaderManager.initLoader(MESSAGES_LOADER_ID, null, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.hf_fragment_ticket, container, false);

        mMessagesListView = result.findViewById(R.id.list_messages);
        mMessagesListView.setHasFixedSize(true);
        LinearLayoutManager messagesListManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps a short conversation at the bottom of the list, next to the
        // input field.
        messagesListManager.setStackFromEnd(true);
        mMessagesListView.setLayoutManager(messagesListManager);
        mAdapter = new MessagesAdapter();
        mMessagesListView.setAdapter(mAdapter);

        mMessageViewContainer = result.findViewById(R.id.new_message_container);
        mMessageView = mMessageViewContainer.findViewById(R.id.text_message);
        // The keyboard's send action goes through the same path as the send button. Returning true
        // consumes the action, so the IME does not handle it further.
        mMessageView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendTypedInMessage();
                return true;
            }
            return false;
        });
        result.findViewById(R.id.button_send).setOnClickListener(v -> sendTypedInMessage());

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onLoadFinished only updates the keyboard while resumed, so this call covers a ticket
        // that loaded before the fragment resumed.
        updateKeyboardState();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An id other than the two loader ids gives null.
        Loader result = null;
        switch (id) {
            case TICKET_LOADER_ID:
                result = new TicketLoader(getActivity(), mTicketId);
                break;

            case MESSAGES_LOADER_ID:
                result = new MessagesLoader(getActivity(), mTicketId);
                break;
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case TICKET_LOADER_ID:
                mTicket = TicketLoader.cursorToTicket(data);
                // Showing the keyboard needs a resumed fragment. Otherwise onResume applies the
                // state later.
                if (isResumed()) {
                    updateKeyboardState();
                }
                break;

            case MESSAGES_LOADER_ID:
                // The timestamp reported below is the largest among agent, system or already sent
                // messages. User messages still sending or failed are left out. For example, an
                // agent message at 100 and a failed user message at 200 report 100. If nothing
                // matches, nothing is reported.
                List<Message> messages = MessagesLoader.cursorToMessagesList(data);
                Log.d(TAG, "onLoadFinished, messages = \r\n\t" + TextUtils.join("\r\n\t", messages));

                // update the latest seen message timestamp
                Stream.of(messages)
                        .filter(m -> m.isAgentMessage() || m.isSystemMessage() || m.isSent())
                        .map(m -> m.timestamp)
                        .max(Long::compareTo)
                        .executeIfPresent(ts -> HelpfishService.updateLastReadTimestamp(getActivity(), mTicketId, ts));

                // The list is replaced wholesale, so a changed cursor always means a full rebind.
                mAdapter.setItems(messages);
                // The item count includes the greeting row, so this is the index of the last
                // message.
                mMessagesListView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // nothing to do
    }

    /**
     * Input that is only whitespace is ignored and left in the field. The field is cleared only
     * after the message goes to the service.
     */
    private void sendTypedInMessage() {
        String message = mMessageView.getText().toString().trim();
        if (message.isEmpty()) {
            Log.d(TAG, "Message is empty");
            return;
        }

        sendMessage(message);
        mMessageView.setText("");
    }

    private void sendMessage(String message) {
        Log.d(TAG, "Send message: " + message);
        // The message is only handed to the service here. It shows up in the list once the
        // messages loader delivers again.
        HelpfishService.sendMessage(getActivity(), mTicketId, message);
    }

    private void deleteMessage(long messageId) {
        Log.d(TAG, "delete message, message id=" + messageId);
        HelpfishService.deleteMessage(getActivity(), mTicketId, messageId);
    }

    /**
     * An unloaded ticket (null) and a closed ticket both hide the input and the keyboard. Only an
     * active ticket shows them.
     */
    private void updateKeyboardState() {
        if (mTicket == null || !mTicket.isActive()) {
            mMessageViewContainer.setVisibility(View.GONE);
            Utils.hideKeyboard(getActivity());
        } else {
            mMessageViewContainer.setVisibility(View.VISIBLE);
            Utils.showKeyboardTo(mMessageView);
        }
    }


    /**
     * The view types are layout resource ids, so onCreateViewHolder can inflate viewType directly.
     */
    private class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder>
    {
        final int TYPE_MESSAGE_USER = R.layout.hf_list_item_message_user;
        final int TYPE_MESSAGE_FAILED = R.layout.hf_list_item_message_failed;
        final int TYPE_MESSAGE_AGENT = R.layout.hf_list_item_message_agent;
        final int TYPE_MESSAGE_SYSTEM = R.layout.hf_list_item_message_system;

        /**
         * Null until the first setItems call, and getItemCount returns 0 while it is null.
         */
        List<Message> mMessages;

        MessagesAdapter()
        {
            // The stable ids are message ids, and the greeting row uses -1.
            setHasStableIds(true);
        }

        @Override
        public MessagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);

            // Only some layouts have a resend button. It starts invisible on every type but the
            // failed one, and onBindViewHolder shows it again for failed messages.
            if ((viewHolder.mResendButton != null) && (viewType != TYPE_MESSAGE_FAILED))
            {
                viewHolder.mResendButton.setVisibility(View.INVISIBLE);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MessagesAdapter.ViewHolder holder, int position)
        {
            // The greeting has no timestamp, so it is hidden. The message branch below makes it
            // visible again for reused holders.
            if ((position == 0) && hasMockGreetingMessage())
            {
                holder.mMessage.setText(getMockGreetingMessage());
                holder.mTimestamp.setVisibility(View.GONE);
                return;
            }

            Message message = getItem(position);

            holder.mMessage.setText(message.content);
            // A holder that showed the greeting may be reused here.
            holder.mTimestamp.setVisibility(View.VISIBLE);

            // Agent messages and sent user messages show their time, while sending and failed user
            // messages show a status word. For any other message, such as a system message, the
            // timestamp text is left as it is.
            if (message.isAgentMessage() || (message.isUserMessage() && message.isSent()))
            {
                holder.mTimestamp.setText(DateUtils.formatSameDayTime(message.timestamp, System.currentTimeMillis(), java.text.DateFormat.SHORT, java.text.DateFormat.SHORT));
            }
            else if (message.isUserMessage() && message.isSending())
            {
                holder.mTimestamp.setText(R.string.sending);
            }
            else if (message.isUserMessage() && message.isFailed())
            {
                holder.mTimestamp.setText(R.string.failed);
                // The tag carries the failed Message to the resend click handler set up in
                // ViewHolder.
                holder.mResendButton.setVisibility(View.VISIBLE);
                holder.mResendButton.setTag(message);
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // Stays -1 when a message matches none of the four kinds.
            int type = -1;

            if ((position == 0) && hasMockGreetingMessage())
            {
                // The greeting reuses the agent layout, so it looks like a reply from support.
                type = TYPE_MESSAGE_AGENT;
            }
            else
            {
                Message message = getItem(position);
                // The failed check comes before the general user check, so failed user messages
                // get the failed layout.
                if (message.isUserMessage() && message.isFailed())
                {
                    type = TYPE_MESSAGE_FAILED;
                }
                else if (message.isUserMessage())
                {
                    type = TYPE_MESSAGE_USER;
                }
                else if (message.isAgentMessage())
                {
                    type = TYPE_MESSAGE_AGENT;
                }
                else if (message.isSystemMessage())
                {
                    type = TYPE_MESSAGE_SYSTEM;
                }
            }

            return type;
        }

        @Override
        public int getItemCount()
        {
            // With 3 messages and a greeting configured, the count is 3 + 1 = 4. With mMessages
            // null it is 0, whatever the greeting.
            return (mMessages != null) ? (mMessages.size() + (hasMockGreetingMessage() ? 1 : 0)) : 0;
        }

        @Override
        public long getItemId(int position)
        {
            if ((position == 0) && hasMockGreetingMessage())
            {
                return -1;
            }

            // Subtracts the greeting offset, as getItem does. With a greeting, position 1 maps to
            // message index 0.
            return mMessages.get(position - (hasMockGreetingMessage() ? 1 : 0)).id;
        }

        Message getItem(int position)
        {
            return mMessages.get(position - (hasMockGreetingMessage() ? 1 : 0));
        }

        void setItems(List<Message> messages)
        {
            mMessages = messages;
            notifyDataSetChanged();
        }

        boolean hasMockGreetingMessage()
        {
            // The string resource is read again on each call, so every position lookup rereads it.
            return (getMockGreetingMessage() != null);
        }

        String getMockGreetingMessage()
        {
            // null when no greeting text is configured
            String message = getString(R.string.greeting_ca_message);
            // A blank or whitespace-only resource means no greeting row at all.
            return (message.trim().isEmpty() ? null : message);
        }

        class ViewHolder extends RecyclerView.ViewHolder
        {
            TextView mMessage;
            TextView mTimestamp;
            View mResendButton;


            ViewHolder(View view)
            {
                super(view);
                mMessage = view.findViewById(R.id.text_message);
                mTimestamp = view.findViewById(R.id.text_timestamp);
                mResendButton = view.findViewById(R.id.button_resend);

                // Web URLs and email addresses in message text become tappable links.
                mMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                mMessage.setLinksClickable(true);

                if (mResendButton != null)
                {
                    // Resending deletes the failed message by id, then sends its content as a new
                    // message.
                    mResendButton.setOnClickListener(v -> {
                        Message message = (Message)v.getTag();
                        deleteMessage(message.id);
                        sendMessage(message.content);
                    });
                }
            }
        }
    }
}
