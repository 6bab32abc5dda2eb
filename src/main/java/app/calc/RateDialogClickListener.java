/*
 * Handles a rating-dialog button chosen by the option given at construction. Every option sets
 * showRateApp to false so the prompt is not offered again, and any option other than 0 also opens
 * the market link from resources.
 */
package app.calc;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.syrevan.ucp_universal.CategoryActivity;
import com.syrevan.ucplite.R;

public final class RateDialogClickListener implements DialogInterface.OnClickListener 
{
	public final CategoryActivity activity;
	public final int option;

	public RateDialogClickListener(CategoryActivity activity, int option)
	{
		super();
		this.option = option;
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		SharedPreferences.Editor editor;

		switch(option)
		{
			// Option 0 only records the choice; the which argument is ignored in every case.
			case 0:
				editor = activity.preferences.sharedPreferences.edit();
				editor.putBoolean("showRateApp", false);
				// commit writes synchronously, so the flag is stored before the method returns.
				editor.commit();

				break;

			default:
				// make sure we don't show again.
				editor = activity.preferences.sharedPreferences.edit();
				editor.putBoolean("showRateApp", false);
				editor.commit();

				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(activity.getResources().getString(R.string.market_link)));

				// If no app can handle the link, the ActivityNotFoundException is caught and
				// nothing else happens.
				try 
				{ 
					activity.startActivity(intent); 
				}
				catch (ActivityNotFoundException e) 
				{ 
					// nothing can open the market link; ignore it.
				}

				break;
		}

		return; 
	}
}
