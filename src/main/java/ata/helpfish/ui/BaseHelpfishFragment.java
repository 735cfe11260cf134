package ata.helpfish.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ata.helpfish.Helpfish;
import ata.helpfish.R;

@SuppressWarnings("WeakerAccess")
public abstract class BaseHelpfishFragment extends Fragment
        implements TicketsListFragment.TicketsListHelper, BaseCreateTicketFragment.CreateTicketHelper {

    /**
     * A ticket created while the screens could not change, opened at the next onResume.
     */
    private Long mCreatedTicketId;

    /**
     * The instance is retained, so it survives configuration changes along with its child
     * fragments.
     */
    public BaseHelpfishFragment() {
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hf_fragment_root, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The tickets list is the base content and is never put on the back stack, so popping
        // cannot remove it. After a rotation or a restore the child fragments are still there.
        if (getChildFragmentManager().findFragmentById(R.id.content) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.content, TicketsListFragment.newInstance())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling runs only while this fragment is resumed. onPause always stops it.
        Helpfish.startPolling(this);
        if (mCreatedTicketId != null) {
            long ticketId = mCreatedTicketId;
            mCreatedTicketId = null;
            onTicketCreated(ticketId);
        }
    }

    @Override
    public void onPause() {
        Helpfish.endPolling(this);
        super.onPause();
    }

    @Override
    public void createTicket() {
        replaceFragment(CreateTicketFragment.newInstance());
    }

    @Override
    public void openTicket(long ticketId) {
        replaceFragment(TicketFragment.newInstance(ticketId));
    }

    @Override
    public void onTicketCreated(long ticketId) {
        // Once the state is saved, as when the user has left the app, nothing can be popped.
        if (getChildFragmentManager().isStateSaved()) {
            mCreatedTicketId = ticketId;
            return;
        }
        // The create screen must be popped synchronously first. Then Back from the new ticket
        // returns to the list, not to the create form.
        getChildFragmentManager().popBackStackImmediate();
        openTicket(ticketId);
    }

    /**
     * Returns true if one screen was popped, or false when only the list remains and the caller
     * should handle Back.
     */
    public boolean moveBackward() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // The create screen shows the keyboard in onResume, so it is hidden before leaving.
            Utils.hideKeyboard(getActivity());
            fm.popBackStack();
            return true;
        }
        return false;
    }

    private void replaceFragment(Fragment fragment) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
