package com.dranero.dtr.client.lib.util;

/**
 * Tools for verification of argument.
 */
public final class Assert {

	/* disable constructor */
	private Assert() {
	}

	/**
	 * Verifies if a parameter has the passed value <code>null</code>.
	 * 
	 * @param reference
	 *            reference to arbitrary object.
	 * @throws IllegalStateException
	 *             reference is not <code>null</code>.
	 */
	public static final void isNull(Object reference)
			throws IllegalStateException {
		if (reference != null) {
			throw new IllegalStateException("Object must be <null>.");
		}
	}

	/**
	 * Verifies if a parameter is not <code>null</code>.
	 * 
	 * @param reference
	 *            reference to arbitrary object.
	 * @throws NullPointerException
	 *             reference is <code>null</code>.
	 */
	public static final void isNotNull(Object reference)
			throws NullPointerException {
		if (reference == null) {
			throw new NullPointerException("Object must not be <null>.");
		}
	}

	/**
	 * Verifies expression <code>true</code>.
	 * 
	 * @param expression
	 *            boolean expression.
	 * @throws IllegalStateException
	 *             expression is false.
	 */
	public static final void isTrue(boolean expression)
			throws IllegalStateException {
		if (!expression) {
			throw new IllegalStateException(
					"Expression must be true (but is false).");
		}

	}

	/**
	 * Verifies expression <code>false</code>.
	 * 
	 * @param expression
	 *            boolean expression.
	 * @throws IllegalStateException
	 *             expression is true.
	 */
	public static final void isFalse(boolean expression)
			throws IllegalStateException {
		if (expression) {
			throw new IllegalStateException(
					"Expression must be false (but is true).");
		}

	}

	/**
	 * Verifies string is not empty, i.e. contains at least one character.
	 * 
	 * @param s
	 *            string to be checked.
	 * @throws IllegalStateException
	 *             string is empty
	 */
	public static final void isStringNotEmpty(String s)
			throws IllegalStateException {
		if (s == null || s.length() == 0)
			throw new IllegalStateException("String must contain characters.");
	}

	/**
	 * Verifies string is not blank, i.e. contains non-whitespace character.
	 * 
	 * @param s
	 *            string to be checked.
	 * @throws IllegalStateException
	 *             string is blank.
	 */
	public static final void isStringNotBlank(String s)
			throws IllegalStateException {
		isStringNotEmpty(s);
		if (s.trim().length() == 0)
			throw new IllegalStateException(
					"String must contain non-whitespace characters.");
	}

}
