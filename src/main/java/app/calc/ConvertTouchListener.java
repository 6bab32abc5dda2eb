package app.calc;

import android.view.MotionEvent;
import android.view.View;

import com.syrevan.ucp_universal.ConvertActivity;

public final class ConvertTouchListener implements View.OnTouchListener 
{
	public final ConvertActivity activity;
	public final int mode;

	public ConvertTouchListener(ConvertActivity activity, int mode)
	{
		super();
		this.mode = mode;
		this.activity = activity;
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		// Mode 0 treats the touch as one on the value field; any other mode keeps a first
		// finger's x in activity.touchDownX, where ConvertLongClickListener reads it, and hides the
		// keyboard.
		switch(mode)
		{
		    case 0:
				// pass the touch on with the soft-keyboard disabled.
				final int inputMode = activity.fromValueField.getInputType();
		        activity.fromValueField.setInputType(android.text.InputType.TYPE_NULL);
		        activity.fromValueField.onTouchEvent(event);
		        // The input type must be restored after onTouchEvent, or the field would stay at
		        // TYPE_NULL.
		        activity.fromValueField.setInputType(inputMode);

				// show our internal keyboard.
      			activity.keyboardController.keyboardView.setVisibility(View.VISIBLE);

				// hide the category spinner in landscape without a separate category screen.
				if ((activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) && (!activity.settings.sharedPreferences.getBoolean("separateCategoryScreen", true))) 
				{
					activity.categorySpinner.setVisibility(View.GONE);
				}

				// hide the category spinner in layout mode 1 too.
				if (activity.layoutMode == 1) 
				{
					activity.categorySpinner.setVisibility(View.GONE);
				}

				// remember our keyboard-visibility.
				activity.keyboardVisible = true;

				// make sure our view is updated with the current entries.
				activity.updateResult();

				// The event was already delivered to the field by hand, so it is consumed here.
				return true;

			default:
				// ACTION_MASK strips the pointer index, so a later finger's ACTION_POINTER_DOWN
				// does not match.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) 
				{
					activity.touchDownX = (int) event.getX();
					activity.hideKeyboard();
				}

				break;
		}

		// Returning false leaves the event to the view's own handling.
		return false;
	}
}
