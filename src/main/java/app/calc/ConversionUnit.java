package app.calc;

/**
 * Represents a single conversion unit with its abbreviation, multiplier, offset and flags.
 */
public final class ConversionUnit extends StateBase implements Comparable<Object> {
    public String abbreviation;
    public double multiplier;
    public double offset;
    public boolean isDefault;
    public String note;

    // regular constructor
    public ConversionUnit(final int id, final String name, final String abbn, final double factor,
            final double baseOffset, final boolean def, final boolean favorite, final boolean check,
            final int userOrder) {
        kind = id;
        label = name;
        abbreviation = abbn;
        multiplier = factor;
        offset = baseOffset;
        isDefault = def;
        enabled = favorite;
        checked = check;
        order = userOrder;
        note = "";
    }

    public ConversionUnit(final String name) {
        kind = 0;
        label = name;
        abbreviation = "";
        multiplier = 0.0;
        offset = 0.0;
        isDefault = false;
        enabled = false;
        checked = false;
        order = 0;
        note = "";
    }

    /**
     * Fields declared here keep Java defaults: abbreviation and note are null, numbers 0,
     * isDefault false.
     */
    public ConversionUnit() {
    }

    @Override
    public int compareTo(final Object arg) {
        final ConversionUnit unit = (ConversionUnit) arg;

        // sort by the user order first, then by name.
        final int ord = order - unit.order;
        if (ord == 0) {
            // Equal orders fall back to case-sensitive label order.
            return label.compareTo(unit.label);
        } else {
            return ord;
        }
    }

    @Override
    @SuppressWarnings("UnknownNullness")
    public boolean equals(final Object o) {
        if (o.getClass() == ConversionUnit.class) {
            final ConversionUnit uo = (ConversionUnit) o;

            // Equality looks at label alone, while compareTo also weighs order.
            return label.equals(uo.label);
        } else {
            return super.equals(o);
        }
    }
}
