/*
 * Wraps a single int by passing it to ValueHolder's constructor.
 */
package app.units;

import core.ValueHolder;

public final class SingleValueWrapper extends ValueHolder
{
  public SingleValueWrapper(int value)
  {
    super(value);
  }
}
