/*
 * Popup window whose drop-down list sends item hover enter and exit events back to this window,
 * which passes them on to the listener field when one is set.
 */
package app.units;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

import menu.MenuBuilder;
import menu.MenuItemImpl;

public final class MenuPopupWindow extends BasePopupWindow implements PopupWindowListener
{
  /**
   * Looks up PopupWindow's declared setTouchModal(boolean) by reflection once per class load, and
   * only on SDK 28 or lower.
   */
  static
  {
    Method method;

    try
    {
      if (Build.VERSION.SDK_INT <= 28)
      {
        method = PopupWindow.class.getDeclaredMethod("setTouchModal", new Class[]{Boolean.TYPE});
      } else
        method = null;
    } catch (NoSuchMethodException e)
    {
      Log.i("MenuPopupWindow", "Could not find method setTouchModal() on PopupWindow. Oh well.");
      method = null;
    }

    setTouchModalMethod = method;
  }

  public MenuPopupWindow(Context context, AttributeSet attrs, int def_style_attr, int def_style_res)
  {
    super(context, attrs, def_style_attr, def_style_res);
  }

  /**
   * Assigned once in the static block above; it is null above SDK 28 or when the lookup throws
   * NoSuchMethodException, so any use must test for null first.
   */
  public static final Method setTouchModalMethod;

  public androidx.emoji2.text.p_2 listener;

  @Override
  public final void onItemHoverEnter(MenuBuilder menu, MenuItemImpl item)
  {
    // Forward up the listener chain
    if (listener != null)
      listener.c(menu, item);
  }

  @Override
  public final void onItemHoverExit(MenuBuilder menu, MenuItem item)
  {
    // Forward up the listener chain
    if (listener != null)
      listener.f(menu, item);
  }

  @Override
  public final ListViewBase createDropDownListView(Context context, boolean isHijackFocus)
  {
    final DropDownListView listView = new DropDownListView(context, isHijackFocus);

    // Without this registration the list's hover events would never reach the two forwarding
    // methods above.
    listView.setHoverListener(this);

    return listView;
  }
}
