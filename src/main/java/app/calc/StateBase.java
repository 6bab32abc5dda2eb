package app.calc;

/**
 * Abstract base holding a label, two integer codes and two flags.
 */
public abstract class StateBase {

	// ---- fields -------------------------------------------------------------

	public int kind;

	public String label;

	public int order;

	public boolean checked;

	public boolean enabled;
}
