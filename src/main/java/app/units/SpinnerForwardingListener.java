/*
 * Forwarding listener built on a source view that reports the given SpinnerPopup as its popup.
 * When forwarding starts, it shows the spinner's popup with the spinner's text direction and
 * alignment.
 */
package app.units;

import androidx.appcompat.widget.AppCompatSpinner;

import menu.ShowableListMenu;

public final class SpinnerForwardingListener extends ForwardingListener
{
  public final AppCompatSpinner spinner;
  public final SpinnerPopup popup;

  public SpinnerForwardingListener(AppCompatSpinner spinner, AppCompatSpinner source, SpinnerPopup popup)
  {
    super(source);
    this.spinner = spinner;
    this.popup = popup;
  }

  @Override
  public final ShowableListMenu getPopup() {
    return popup;
  }

  @Override
  public final boolean onForwardingStarted() {
    // Shows the spinner's popup unless it is already showing
    final AppCompatSpinner spinner = this.spinner;
    if (!spinner.getInternalPopup().isShowing()) {
      spinner.mPopup.show(spinner.getTextDirection(), spinner.getTextAlignment());
    }
    // Returning true accepts forwarding even when the popup was already showing.
    return true;
  }
}
