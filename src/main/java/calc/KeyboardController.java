/*
 * Routes key presses from an on-screen KeyboardView into the converter activity's value field,
 * fromValueField. setNumericMode swaps which of the two keyboards the view shows, onKey edits the
 * field at the current selection, and onText inserts a whole string there. The press, release and
 * swipe callbacks do nothing. activity, both keyboards and keyboardView must be set before any
 * callback arrives.
 */
package calc;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.widget.EditText;

import com.syrevan.ucp_universal.ConvertActivity;

/**
 * The on-screen keyboard of the converter: digits for most categories, letters for the numeral
 * systems. Its keys type into the value field at the cursor.
 */
public final class KeyboardController implements KeyboardView.OnKeyboardActionListener
{
	public ConvertActivity activity;
	public Keyboard numericKeyboard;
	public Keyboard qwertyKeyboard;
	public KeyboardView keyboardView;

	public void setNumericMode(boolean numeric)
	{
		keyboardView.setKeyboard(numeric ? numericKeyboard : qwertyKeyboard);
	}

	public void onKey(int primaryCode, int[] keyCodes)
	{
		EditText field = activity.fromValueField;
		Editable text = field.getText();
		// The selection ends may come reversed or as -1 when the field has none, so min and max
		// put them in order and the clamp turns -1 into 0; a selection from 5 back to 2 gives
		// start 2 and end 5.
		int start = Math.max(0, Math.min(field.getSelectionStart(), field.getSelectionEnd()));
		int end = Math.max(0, Math.max(field.getSelectionStart(), field.getSelectionEnd()));
		if (primaryCode == Keyboard.KEYCODE_DELETE)
		{
			// a selection is deleted, otherwise the character before the cursor
			if (start != end)
			{
				text.delete(start, end);
			}
			else if (start > 0)
			{
				// With no selection and the cursor at 0, there is nothing before it and nothing is
				// deleted.
				text.delete(start - 1, start);
			}
		}
		else if (primaryCode == Keyboard.KEYCODE_DONE)
		{
			activity.hideKeyboard();
		}
		else if (primaryCode > 0)
		{
			// Any other positive code is typed as the character with that code, replacing the
			// selection; code 50 types "2". Other negative codes are ignored.
			text.replace(start, end, String.valueOf((char) primaryCode));
		}
	}

	public void onText(CharSequence chars)
	{
		EditText field = activity.fromValueField;
		// Same normalisation of the selection as in onKey, so the text replaces the selection or
		// lands at the cursor.
		int start = Math.max(0, Math.min(field.getSelectionStart(), field.getSelectionEnd()));
		int end = Math.max(0, Math.max(field.getSelectionStart(), field.getSelectionEnd()));
		field.getText().replace(start, end, chars);
	}

	public void onPress(int primaryCode)
	{
	}

	public void onRelease(int primaryCode)
	{
	}

	public void swipeLeft()
	{
	}

	public void swipeRight()
	{
	}

	public void swipeDown()
	{
	}

	public void swipeUp()
	{
	}
}
