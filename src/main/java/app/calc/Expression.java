package app.calc;

/**
 * Recursively parses and evaluates an arithmetic expression string.
 * Supports +, −, ×, ÷, ^ and parenthesised sub-expressions.
 */
public final class Expression {

	/** The substring this node represents (may be empty for leaf nodes). */
	public String text;

	public Expression left;
	public Expression right;

	/** Operator opcode, valid only when {@link #hasOperator} is true. */
	public int operator;

	/** True when this node is an operator node (has left/right children). */
	public boolean hasOperator;

	/** Evaluated scalar value, valid only when {@link #hasOperator} is false. */
	public double value;

	/** Set to true when evaluation fails or a literal parses to NaN. */
	public boolean error;

	public Expression() {
		left = null;
		right = null;
		hasOperator = false;
	}

	/**
	 * Splits this node at {@code position} (the index of an operator character
	 * in {@code text}), creates left and right child sub-expressions, and calls
	 * their {@link #build()} methods to continue the recursive parse.
	 */
	public final void split(int position) {
		// Opcodes are + 1, - 2, * 3, / 4 and ^ 5. compute() switches on the same numbers, so the
		// two tables must change together. Any other character leaves operator at its previous
		// value.
		switch (text.charAt(position)) {
			case '+':
				operator = 1;
				break;
			case '-':
				operator = 2;
				break;
			case '*':
				operator = 3;
				break;
			case '/':
				operator = 4;
				break;
			case '^':
				operator = 5;
				break;
			default:
				break;
		}
		hasOperator = true;

		left = new Expression();
		// The operator character goes to neither child. For example, "2*3+4" split at index 3
		// gives left "2*3" and right "4".
		left.text = text.substring(0, position);
		left.build();

		right = new Expression();
		right.text = text.substring(position + 1, text.length());
		right.build();
	}

	/**
	 * Evaluates this sub-tree bottom-up, returning the scalar result.
	 * Leaf nodes return {@link #value}; operator nodes recurse into children.
	 */
	public final double compute() {
		// Leaf values come from build(), so build() must run before compute() on the same tree.
		if (hasOperator) {
			double leftValue  = left.compute();
			double rightValue = right.compute();
			double result;
			switch (operator) {
				case 1: // +
					result = leftValue + rightValue;
					break;
				case 2: // −
					result = leftValue - rightValue;
					break;
				case 3: // ×
					result = leftValue * rightValue;
					break;
				case 4: // ÷
					result = leftValue / rightValue;
					break;
				case 5: // ^
					result = Math.pow(leftValue, rightValue);
					break;
				default:
					result = 0.0;
					break;
			}
			// A NaN or infinite result at any node aborts the whole evaluation. For example, 1/0
			// gives +Infinity and pow(-8, 0.5) gives NaN. evaluate() catches the exception and
			// reports an error.
			if (Double.isNaN(result)
					|| result == Double.NEGATIVE_INFINITY
					|| result == Double.POSITIVE_INFINITY) {
				throw new NumberFormatException();
			} else {
				return result;
			}
		} else {
			return value;
		}
	}

	/**
	 * Parses {@code expression}, evaluates it, and stores the outcome in
	 * {@code result[0]}.  The field {@link #error} is set by {@link #build()}
	 * or on a caught NumberFormatException and copied to {@code result[0]}.
	 *
	 * @param expression the arithmetic string to evaluate
	 * @param result     single-element boolean array; set to true on error
	 * @return the computed double value, or 0.0 on error
	 */
	public final double evaluate(String expression, boolean[] result) {
		// error is reset on every call because one instance can evaluate several strings. result
		// must have at least one element.
		this.error = false;
		this.text  = expression;
		// computed stays 0.0 when build() or compute() throws.
		double computed = 0.0;
		try {
			build();
			computed = compute();
		} catch (NumberFormatException e) {
			this.error = true;
		}
		result[0] = this.error;
		return computed;
	}

	/**
	 * Recursive descent parser.  Called on this node's {@link #text} string.
	 *
	 * <ol>
	 *   <li>Strip surrounding balanced parentheses (loop until no more).</li>
	 *   <li>Scan right-to-left for the lowest-precedence operator outside parens.</li>
	 *   <li>If none found, treat {@link #text} as a numeric literal.</li>
	 * </ol>
	 *
	 * The paren depth counter carries over from one operator scan to the next.
	 */
	public final void build() {
		// Phase 1: strip outer parentheses until they are no longer balanced.
		boolean hasBalancedParens;
		// This loop repeats, so "((1+2))" becomes "(1+2)" and then "1+2". "(1)+(2)" is left whole
		// because depth drops below zero at the inner ')'. "()" is also left whole because its
		// length is not above 2.
		do {
			hasBalancedParens = false;
			if (text.length() > 0
					&& text.charAt(0) == '('
					&& text.charAt(text.length() - 1) == ')') {
				// Check that the outer parens don't close early (inner balance).
				hasBalancedParens = text.length() > 2;
				int depth = 0;
				for (int i = 1; i <= text.length() - 2; i++) {
					if (text.charAt(i) == ')') depth--;
					if (text.charAt(i) == '(') depth++;
					if (depth < 0) hasBalancedParens = false;
				}
			}
			if (hasBalancedParens) {
				text = text.substring(1, text.length() - 1);
			}
		} while (hasBalancedParens);

		// Phase 2: scan for + or - (lowest precedence, right-to-left).
		int depth = 0;
		// Splitting at the rightmost top-level operator makes equal precedence left-associative.
		// For example, "8-3-2" becomes (8-3)-2 = 3.
		for (int i = text.length() - 1; i >= 0; i--) {
			// i != 0 keeps a leading sign with the literal, so "-5" parses as a number.
			boolean splittable = (text.charAt(i) == '+' || text.charAt(i) == '-')
					&& depth == 0 && i != 0;
			if (splittable) {
				// Exclude unary minus: preceded by another operator or scientific notation.
				switch (text.charAt(i - 1)) {
					case '-':
					case '+':
					case '*':
					case '/':
					case '^':
					case 'e':
					case 'E':
						break;
					default:
						// Treat as an infix operator and split here.
						split(i);
						return;
				}
			}
			// Scanning backwards, ')' raises depth and '(' lowers it. Operators split only at
			// depth 0.
			if (text.charAt(i) == ')') depth++;
			if (text.charAt(i) == '(') depth--;
		}

		// Phase 3: scan for * or /.
		for (int i = text.length() - 1; i >= 0; i--) {
			boolean splittable = (text.charAt(i) == '*' || text.charAt(i) == '/')
					&& depth == 0 && i != 0;
			if (splittable) {
				split(i);
				return;
			} else {
				if (text.charAt(i) == ')') depth++;
				if (text.charAt(i) == '(') depth--;
			}
		}

		// Phase 4: scan for ^.
		for (int i = text.length() - 1; i >= 0; i--) {
			// This also splits at the rightmost '^', so "2^3^2" evaluates as (2^3)^2 = 64.
			boolean splittable = (text.charAt(i) == '^') && depth == 0 && i != 0;
			if (splittable) {
				split(i);
				return;
			} else {
				if (text.charAt(i) == ')') depth++;
				if (text.charAt(i) == '(') depth--;
			}
		}

		// Phase 5: no operator found — treat as a numeric literal.
		hasOperator = false;
		// Empty or non-numeric text throws NumberFormatException, which evaluate() reports as an
		// error. For example, "2+" leaves an empty right side.
		value = Double.parseDouble(text);
		if (Double.isNaN(value)) {
			error = true;
		}
	}

}
