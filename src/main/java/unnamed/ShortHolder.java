package unnamed;

public final class ShortHolder{

	/**
	 * Package-private with no setter; only same-package code can change it after construction.
	 */
	short value;

	/**
	 * @param value
	 *            new value for this Short Holder
	 */
	public ShortHolder(short value) {
		super();
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public final short getValue() {
		return value;
	}

	
	

}
