package app.calc;

/**
 * A named unit with an optional symbol and alias.
 */
public final class NamedUnit extends StateBase implements Comparable<Object> {
    public final String symbol;
    public String alias;

    // Constructor with just a name.
    public NamedUnit(final String name) {
        kind = 0;
        label = name;
        enabled = false;
        checked = false;
        order = 0;
        alias = null;
        symbol = null;
    }

    /**
     * The id goes into kind; alias starts null.
     */
    public NamedUnit(final int id, final String name, final String symbol) {
        kind = id;
        label = name;
        enabled = false;
        checked = false;
        order = 0;
        alias = null;
        this.symbol = symbol;
    }

    public NamedUnit(final String name, final String alias) {
        kind = 0;
        label = name;
        enabled = false;
        checked = false;
        order = 0;
        this.alias = alias;
        symbol = null;
    }

    public NamedUnit(final int id, final String name, final String abbreviation, final String alias) {
        kind = id;
        label = name;
        enabled = false;
        checked = false;
        order = 0;
        this.alias = alias;
        symbol = abbreviation;
    }

    /**
     * The int is stored in kind, the same field the id constructors use.
     */
    public NamedUnit(final String name, final int value) {
        kind = value;
        label = name;
        enabled = false;
        checked = false;
        order = 0;
        alias = null;
        symbol = null;
    }

    @Override
    public int compareTo(final Object arg) {
        // Any argument that is not a NamedUnit throws ClassCastException.
        final NamedUnit unit = (NamedUnit) arg;

        // Case-sensitive label order, so "Zeta" sorts before "alpha".
        return label.compareTo(unit.label);
    }

    @Override
    @SuppressWarnings("UnknownNullness")
    public boolean equals(final Object o) {
        if (o.getClass() == NamedUnit.class) {
            final NamedUnit uo = (NamedUnit) o;

            // Equal when labels match; kind, symbol and alias are ignored.
            return label.equals(uo.label);
        } else {
            return super.equals(o);
        }
    }
}
