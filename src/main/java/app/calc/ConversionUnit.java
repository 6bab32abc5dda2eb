/*
 * Holds one unit's conversion data (abbreviation, multiplier, offset, an inverse flag and an
 * origin) together with the id, label, hidden, visible and order fields it inherits. Units sort by
 * order and then by label, and two units are equal when their labels match.
 */
package app.calc;

/**
 * Represents a single conversion unit with its abbreviation, multiplier, offset and flags.
 */
public final class ConversionUnit extends StateBase implements Comparable<Object> {
    public String abbreviation;
    public double multiplier;
    public double offset;
    public boolean inverse;
    public String origin;

    /**
     * Copies each argument into its field; origin starts as an empty string.
     */
    public ConversionUnit(final int id, final String name, final String abbn, final double factor,
            final double baseOffset, final boolean inverse, final boolean hidden, final boolean visible,
            final int userOrder) {
        this.id = id;
        label = name;
        abbreviation = abbn;
        multiplier = factor;
        offset = baseOffset;
        this.inverse = inverse;
        this.hidden = hidden;
        this.visible = visible;
        order = userOrder;
        origin = "";
    }

    /**
     * Builds a unit that carries only a name: id and order are 0, multiplier and offset are 0.0,
     * abbreviation and origin are empty, and every flag is false.
     */
    public ConversionUnit(final String name) {
        id = 0;
        label = name;
        abbreviation = "";
        multiplier = 0.0;
        offset = 0.0;
        inverse = false;
        hidden = false;
        visible = false;
        order = 0;
        origin = "";
    }

    /**
     * Fields declared here keep Java defaults: abbreviation and origin are null, numbers 0,
     * inverse false.
     */
    public ConversionUnit() {
    }

    @Override
    public int compareTo(final Object arg) {
        // arg must be a ConversionUnit, or the cast throws.
        final ConversionUnit unit = (ConversionUnit) arg;

        // sort by the user order first, then by name.
        final int ord = order - unit.order;
        if (ord == 0) {
            return label.compareTo(unit.label);
        } else {
            return ord;
        }
    }

    @Override
    @SuppressWarnings("UnknownNullness")
    public boolean equals(final Object o) {
        // Only an exact ConversionUnit compares by label, while subclasses and other types go to
        // the inherited equals.
        if (o.getClass() == ConversionUnit.class) {
            final ConversionUnit uo = (ConversionUnit) o;

            return label.equals(uo.label);
        } else {
            return super.equals(o);
        }
    }
}
