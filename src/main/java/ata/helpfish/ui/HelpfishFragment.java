/*
 * Concrete root fragment that adds back and close buttons to the base screen container. Back goes
 * through the activity's back handling, while close hides the keyboard and finishes the activity.
 * The back button is visible only while the child back stack has entries, and this is rechecked on
 * every stack change.
 */
package ata.helpfish.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import ata.helpfish.R;

public class HelpfishFragment extends BaseHelpfishFragment {
    private View backButton;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backButton = view.findViewById(R.id.button_back);
        backButton.setOnClickListener(v -> getActivity().onBackPressed());

        view.findViewById(R.id.button_close).setOnClickListener(v -> {
            Activity activity = getActivity();
            Utils.hideKeyboard(activity);
            activity.finish();
        });

        getChildFragmentManager().addOnBackStackChangedListener(this::onBackStackUpdated);
        onBackStackUpdated();
    }

    private void onBackStackUpdated() {
        if (backButton != null) {
            backButton.setVisibility(getChildFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
