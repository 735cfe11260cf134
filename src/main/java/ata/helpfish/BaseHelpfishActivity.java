/*
 * Hosts the help screen: on first creation it puts the fragment from Helpfish.fragmentInstance()
 * into the content container, and back presses go to that fragment first. Default back handling
 * runs only when the container holds no HelpfishFragment or when that fragment's moveBackward()
 * returns false. The menu key tries to show a dialog fragment loaded by class name, and falls back
 * to normal key handling when that class cannot be instantiated.
 */
package ata.helpfish;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import ata.helpfish.ui.HelpfishFragment;

public class BaseHelpfishActivity extends FragmentActivity {
    private static final String TAG = HelpfishActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hf_activity);
        // On recreation the fragment manager restores the earlier fragment itself, so adding it
        // again here would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, Helpfish.fragmentInstance()).commitAllowingStateLoss();
        }
    }

    void handleBackClick(View view) {
        onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_MENU) {
            Log.d(TAG, "Show debug menu");
            try {
                DialogFragment debugFrag = (DialogFragment) Fragment.instantiate(this, "ata.helpfish.DebugDialogFragment");
                if (debugFrag != null) {
                    debugFrag.show(getSupportFragmentManager(), "debug");
                    return true;
                }
            } catch (Fragment.InstantiationException e) {
                // debug dialog not available; fall back to default handling
            }
        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    public void onBackPressed() {
        Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (activeFragment == null || !(activeFragment instanceof HelpfishFragment) || !((HelpfishFragment) activeFragment).moveBackward()) {
            super.onBackPressed();
        }
    }
}
