/*
 * Screen logic for writing the first message of a new support ticket and waiting while it is
 * created. sendMessage starts the request with a Receiver that points weakly at the fragment, and
 * adds a retained, view-less NestedFragment that holds the message and the receiver. Because that
 * marker survives recreation, onCreate can reattach the receiver and restore the sending state. On
 * success the ticket id goes to the CreateTicketHelper found in onAttach; on failure the marker is
 * removed, sending is reset and a toast is shown. updateUI shows mIsSending on the send button and
 * is the hook that subclasses extend.
 */
package ata.helpfish.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ata.helpfish.HelpfishService;
import ata.helpfish.R;
import ata.helpfish.data.model.Ticket;

import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess")
public abstract class BaseCreateTicketFragment extends Fragment {
    private static final String TAG = BaseCreateTicketFragment.class.getSimpleName();

    private static final String TAG_NESTED_FRAGMENT = "nested_fragment";

    /**
     * Set in onAttach to the parent fragment if there is one, otherwise the host context; used
     * only when a ticket is created.
     */
    private CreateTicketHelper mHelper;

    private EditText mMessageView;
    private View mSendButton;

    /**
     * Set by sendMessage, or by onCreate from the marker, and cleared only by onFailed; protected
     * so subclasses can show the pending mMessage.
     */
    protected boolean mIsSending;
    protected String mMessage;

    public interface CreateTicketHelper {
        void onTicketCreated(long ticketId);
    }

    @SuppressLint("ValidFragment")
    public static class NestedFragment extends Fragment {
        private final String message;
        private final Receiver receiver;

        /**
         * Used when the fragment manager restores the marker after the process was killed. The
         * request died with the process, so there is no receiver.
         */
        public NestedFragment() {
            this(null, null);
        }

        public NestedFragment(String message, Receiver receiver) {
            // Retaining keeps this same instance, and so its receiver, through activity
            // recreation; otherwise the manager would rebuild it through the no-arg constructor
            // with no receiver.
            setRetainInstance(true);
            this.message = message;
            this.receiver = receiver;
        }
    }

    /**
     * Holds the fragment weakly so the pending request does not keep a destroyed fragment alive.
     * onCreate repoints it at the new instance. A fragment that is gone or no longer added, because
     * the user left the screen, gets no result.
     */
    private static class Receiver extends HelpfishService.Receiver<Ticket> {
        private WeakReference<BaseCreateTicketFragment> fragment;

        private Receiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onResult(Ticket result) {
            BaseCreateTicketFragment fragment = this.fragment.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.onTicketCreated(result);
            }
        }

        @Override
        protected void onFailed(String message) {
            BaseCreateTicketFragment fragment = this.fragment.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.onFailed(message);
            }
        }
    }

    ///region Lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        // A nested fragment reports to its parent fragment and a top-level one to its activity;
        // either must implement CreateTicketHelper or this cast throws ClassCastException.
        mHelper = (CreateTicketHelper) (parent != null ? parent : context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // A surviving nested fragment means a create request is still pending. Rebind its receiver
        // to this instance and restore the sending state and message. One restored after the
        // process was killed has no receiver and no request behind it.
        NestedFragment nestedFragment = (NestedFragment) getChildFragmentManager().findFragmentByTag(TAG_NESTED_FRAGMENT);
        if (nestedFragment != null && nestedFragment.receiver != null) {
            nestedFragment.receiver.fragment = new WeakReference<>(this);
            mIsSending = true;
            mMessage = nestedFragment.message;
        } else {
            mIsSending = false;
            mMessage = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Subclasses call this through super and then look up more views in the same layout.
        View root = inflater.inflate(R.layout.hf_fragment_create_ticket, container, false);
        mMessageView = root.findViewById(R.id.text_message);
        // Only the IME send action is consumed; returning false leaves other actions to their
        // default handling.
        mMessageView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage();
                return true;
            }
            return false;
        });
        mSendButton = root.findViewById(R.id.button_send);
        mSendButton.setOnClickListener(v -> sendMessage());
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the state restored in onCreate, so a recreated fragment with a pending request
        // shows the button disabled at once.
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.showKeyboardTo(mMessageView);
    }
    ///endregion

    private void sendMessage() {
        // The keyboard's send action still reaches here while the button is disabled.
        if (mIsSending) {
            return;
        }
        // Trimmed so a message of only spaces counts as empty and is never sent.
        final String message = mMessageView.getText().toString().trim();
        if (message.isEmpty()) {
            Log.d(TAG, "Message is empty");
            return;
        }
        Log.d(TAG, "Send message: " + message);

        // new Handler() uses the calling thread's looper, here the main thread, and the weak
        // reference is set before the request starts.
        Receiver receiver = new Receiver(new Handler());
        receiver.fragment = new WeakReference<>(this);
        HelpfishService.createTicket(getActivity(), message, receiver);

        // commitAllowingStateLoss avoids the exception that a plain commit throws once the state
        // has been saved.
        NestedFragment nestedFragment = new NestedFragment(message, receiver);
        getChildFragmentManager().beginTransaction().add(nestedFragment, TAG_NESTED_FRAGMENT)
                .commitAllowingStateLoss();

        mIsSending = true;
        mMessage = message;
        updateUI();
    }

    /**
     * Leaves mIsSending and the marker as they are and only passes the id on.
     */
    private void onTicketCreated(Ticket ticket) {
        Log.d(TAG, "onTicketCreated, ticket=" + ticket);
        mHelper.onTicketCreated(ticket.id);
    }

    private void onFailed(String message) {
        Log.d(TAG, "onFailed");
        // With the marker removed, a later recreation of this fragment starts idle instead of
        // waiting on a request that has ended.
        FragmentManager fm = getChildFragmentManager();
        NestedFragment nestedFragment = (NestedFragment) fm.findFragmentByTag(TAG_NESTED_FRAGMENT);
        if (nestedFragment != null) {
            fm.beginTransaction().remove(nestedFragment).commitAllowingStateLoss();
        }

        mIsSending = false;
        mMessage = null;
        updateUI();

        // A null message from the service falls back to the generic error string.
        if (message == null) {
            message = getString(R.string.default_error_message);
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    protected void updateUI() {
        // mSendButton may be any View; only a TextView also has its label swapped between send and
        // sending.
        mSendButton.setEnabled(!mIsSending);
        if (mSendButton instanceof TextView) {
            ((TextView) mSendButton).setText(mIsSending ? R.string.sending : R.string.send);
        }
    }
}
