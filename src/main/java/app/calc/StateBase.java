package app.calc;

/**
 * Abstract base holding a label, two integer codes and two flags.
 */
public abstract class StateBase {

	public int id;

	public String label;

	public int order;

	public boolean visible;

	public boolean hidden;
}
