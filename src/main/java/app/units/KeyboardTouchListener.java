package app.units;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.syrevan.ucp_universal.SearchActivity;

/**
 * Touch listener of a text field; the mode tells which screen it serves.
 */
public final class KeyboardTouchListener implements View.OnTouchListener {
    public final int mode;
    public final SearchActivity activity;

    public KeyboardTouchListener(int mode, SearchActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (mode) {
            case 1:
                // A tap on the search field brings up the system keyboard for it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.requestFocus();
                    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
                }
                break;
        }
        // The field still handles the touch itself.
        return false;
    }
}
