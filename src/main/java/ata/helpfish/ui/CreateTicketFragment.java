/*
 * Create-ticket screen that shows a short conversation preview above the input: a fixed greeting
 * in the agent layout and, while a send is pending, the user's message marked as sending. The
 * adapter has one or two rows. This class overrides updateUI to call update after the base class
 * sets the button, so the row count follows mIsSending.
 */
package ata.helpfish.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.helpfish.R;

@SuppressWarnings("WeakerAccess")
public class CreateTicketFragment extends BaseCreateTicketFragment {

    private Adapter mAdapter;

    public static CreateTicketFragment newInstance() {
        return new CreateTicketFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        RecyclerView list = root.findViewById(R.id.list_messages);
        list.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps the rows at the bottom next to the input, as in a chat.
        manager.setStackFromEnd(true);
        list.setLayoutManager(manager);
        mAdapter = new Adapter();
        list.setAdapter(mAdapter);

        return root;
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // mAdapter is already set in onCreateView by the time the base onViewCreated first calls
        // updateUI.
        mAdapter.update();
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        /**
         * Layout ids double as view types, so onCreateViewHolder inflates the type directly.
         */
        final int TYPE_FAKE_AGENT_MESSAGE = R.layout.hf_list_item_message_agent;
        final int TYPE_SENDING_USER_MESSAGE = R.layout.hf_list_item_message_user;

        /**
         * Starts at 1 and is recomputed by update in the constructor, so with a pending send
         * restored in onCreate both rows show at once.
         */
        int count = 1;

        Adapter() {
            update();
        }

        @Override
        public int getItemViewType(int position) {
            // Row 0 is always the greeting, and any other position is the user's pending message.
            switch (position) {
                case 0:
                    return TYPE_FAKE_AGENT_MESSAGE;
                case 1:
                default:
                    return TYPE_SENDING_USER_MESSAGE;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new ViewHolder(root);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Positions past 1 bind nothing; count never exceeds 2.
            switch (position) {
                case 0:
                    holder.mMessage.setText(R.string.hello_how_can_i_help_you);
                    holder.mTimestamp.setText(R.string.just_now);
                    break;

                case 1:
                    holder.mMessage.setText(mMessage);
                    holder.mTimestamp.setText(R.string.sending);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return count;
        }

        void update() {
            int previousCount = count;
            // Example: going from idle to sending changes count from 1 to 2 and inserts row 1, and
            // a failure takes it back to 1 and removes row 1. If the state is unchanged, nothing
            // is notified.
            count = mIsSending ? 2 : 1;
            if (count > previousCount) {
                notifyItemInserted(1);
            } else if (count < previousCount) {
                notifyItemRemoved(1);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView mMessage;
            TextView mTimestamp;

            ViewHolder(View itemView) {
                super(itemView);
                mMessage = itemView.findViewById(R.id.text_message);
                mTimestamp = itemView.findViewById(R.id.text_timestamp);
            }
        }
    }
}
