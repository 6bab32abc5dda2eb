/*
 * Hides the activity's keyboard whenever the view it is attached to loses focus.
 */
package app.calc;

import android.view.View;

import com.syrevan.ucp_universal.ConvertActivity;

public final class ConvertFocusListener implements View.OnFocusChangeListener 
{
	public final ConvertActivity activity;

	public ConvertFocusListener(ConvertActivity activity)
	{
		super();
		this.activity = activity;
	}

	public void onFocusChange(View v, boolean hasFocus)
	{
		// Gaining focus does nothing.
		if (!hasFocus) 
		{
			activity.hideKeyboard();
		}
	}
}
