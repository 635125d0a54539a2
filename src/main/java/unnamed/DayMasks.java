package unnamed;

/**
 * Bit of each weekday in the quiet-days setting, indexed by
 * Calendar.DAY_OF_WEEK - 1 (Sunday first). A set bit excludes the day.
 */
final class DayMasks {

	static final short[] masks = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40 };

	private DayMasks() {
	}
}
