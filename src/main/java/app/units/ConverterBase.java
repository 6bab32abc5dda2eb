/*
 * Gives converter subclasses a shared DEFAULT_VALUE constant equal to zero.
 */
package app.units;

public abstract class ConverterBase extends ConverterModelBase
{
  public static final int DEFAULT_VALUE;

  static
  {
    DEFAULT_VALUE = 0;
  }
}
