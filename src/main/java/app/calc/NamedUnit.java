package app.calc;

/**
 * A named unit with an optional ident and description.
 */
public final class NamedUnit extends StateBase implements Comparable<Object> {
    public final String ident;
    public String description;

    // Constructor with just a name.
    public NamedUnit(final String name) {
        id = 0;
        label = name;
        hidden = false;
        visible = false;
        order = 0;
        description = null;
        ident = null;
    }

    /**
     * The description starts null.
     */
    public NamedUnit(final int id, final String name, final String ident) {
        this.id = id;
        label = name;
        hidden = false;
        visible = false;
        order = 0;
        description = null;
        this.ident = ident;
    }

    public NamedUnit(final String name, final String description) {
        id = 0;
        label = name;
        hidden = false;
        visible = false;
        order = 0;
        this.description = description;
        ident = null;
    }

    public NamedUnit(final int id, final String name, final String ident, final String description) {
        this.id = id;
        label = name;
        hidden = false;
        visible = false;
        order = 0;
        this.description = description;
        this.ident = ident;
    }

    /**
     * The int is stored in id, as in the id constructors.
     */
    public NamedUnit(final String name, final int id) {
        this.id = id;
        label = name;
        hidden = false;
        visible = false;
        order = 0;
        description = null;
        ident = null;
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

            // Equal when labels match; id, ident and description are ignored.
            return label.equals(uo.label);
        } else {
            return super.equals(o);
        }
    }
}
