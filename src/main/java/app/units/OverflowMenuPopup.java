/*
 * Menu popup whose lifetime is tied to an owning MenuOwner, with the mode field recording which
 * constructor built it. The MenuItemHost constructor sets mode 0 and may re-anchor to the owner's
 * anchor view or its fallback view. The MenuBuilder constructor sets mode 1 and aligns the popup
 * to the end edge. Both constructors copy the owner's callback into this popup and into the
 * presenter when there is one. dismiss() uses mode to clear the matching owner field before the
 * base dismissal runs.
 */
package app.units;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.syrevan.ucplite.R;

import menu.MenuBuilder;
import menu.MenuItemHost;
import menu.MenuPopupBase;
import menu.PopupPresenter;

public final class OverflowMenuPopup extends MenuPopupBase
{
  public OverflowMenuPopup(MenuOwner owner, Context context, MenuItemHost presenter, View anchorView)
  {
    super(context, presenter, anchorView, false, R.attr.actionOverflowMenuStyle, 0);

    mode = 0;

    this.owner = owner;
    // The mask 0x20 equals 32, so this re-anchors only when that bit of the item's flags is clear;
    // when the bit is set, the anchorView passed in stays.
    if ((presenter.item.flags & 0x20) != 32)
    {
      // Anchor to the owner's anchor view, or to its fallback view when there is none
      View overflowButton = owner.anchorView;
      if (overflowButton == null)
      {
        overflowButton = (View) owner.fallbackView;
      }
      this.anchorView = overflowButton;
    }

    androidx.emoji2.text.p_2 cb = this.owner.callback;
    this.callback = cb;
    PopupPresenter popupListener = this.presenter;
    if (popupListener != null)
      popupListener.setCallback(cb);
  }

  public final MenuOwner owner;
  public final int mode;

  public OverflowMenuPopup(MenuOwner owner, Context context, MenuBuilder presenter, View anchorView)
  {
    super(context, presenter, anchorView, true, R.attr.actionOverflowMenuStyle, 0);

    mode = 1;

    this.owner = owner;

    this.gravity = Gravity.END;

    androidx.emoji2.text.p_2 cb = this.owner.callback;
    this.callback = cb;
    PopupPresenter popupListener = this.presenter;
    if (popupListener != null)
      popupListener.setCallback(cb);
  }

  @Override
  public final void dismiss()
  {
    if (mode == 0)
    {
      owner.overflowPopup = null;

      super.dismiss();
    }
    else
    {
      // In mode 1 the owner's menu is closed with true before actionPopup is cleared; a null menu
      // is skipped.
      MenuBuilder menu = owner.menu;

      if (menu != null)
        menu.close(true);

      owner.actionPopup = null;

      super.dismiss();
    }
  }
}
