package app.calc;

import com.syrevan.ucp_universal.ConvertActivity;

import java.util.Vector;

/**
 * Holds a reference to a {@link ConvertActivity} together with a vector of items.
 */
public final class ConvertActivityData {

	public ConvertActivity activity;

	/**
	 * This is a raw Vector, so element types are not checked at compile time.
	 */
	public Vector items;
}
