package app.calc;

import android.content.DialogInterface;

public final class OptionClickListener implements android.content.DialogInterface.OnClickListener 
{
	public final int option;

	public OptionClickListener(int option)
	{
		super();
		this.option = option;
	}

	/**
	 * Takes no action for any option or button.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		// none of the options needs any further action.
	}
}
