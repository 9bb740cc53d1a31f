package com.weather.alps.migration;

enum MigrationSpecifier {
	PRE_1_18(118000000),
	PRE_1_4(104000000),
	/**
	 * Integer.MAX_VALUE is above any real version code. That makes NONE the starting choice,
	 * replaced only by a lower matching entry.
	 */
	NONE(Integer.MAX_VALUE);

	private final int minVersionNumber;
	MigrationSpecifier(final int minVersionNumber) {
		this.minVersionNumber = minVersionNumber;
	}

	/**
	 * The version code below which this migration applies.
	 * The specifier with the lowest minimum version code above the previous install's version code
	 * is selected, so the order of the entries does not matter.
	 * See {@link MigrationManager#getMigrationSpecifier(int, int)} for details.
	 * <p><p>
	 *  <ol>
	 *  <li>{@link #PRE_1_18}: 118000000</li>
	 *  <li>{@link #PRE_1_4}: 104000000</li>
	 *  <li>{@link #NONE}: Integer.MAX_VALUE</li>
	 *  </ol>
	 *
	 * @return the minVersionCode number
	 */
	public int getMinVersionNumber() {
		return minVersionNumber;
	}
}
