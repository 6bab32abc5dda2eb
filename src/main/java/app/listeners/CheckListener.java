package app.listeners;

import android.widget.CompoundButton;

import app.calc.SearchKey;

import com.syrevan.ucp_universal.SearchActivity;

/**
 * Checked-change listener of a check box; the mode tells which screen it serves.
 */
public final class CheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object target;

    public CheckListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (mode) {
            case 3:
                // The search list is matched again with the current text and the new state.
                SearchActivity act = (SearchActivity) target;
                act.resultAdapter = act.searchState.createAdapter(SearchKey.normalize(act.searchEdit.getText().toString()), checked);
                act.resultList.setAdapter(act.resultAdapter);
                break;
        }
    }
}
