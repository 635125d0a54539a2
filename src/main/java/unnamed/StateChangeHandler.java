package unnamed;

public abstract class StateChangeHandler extends ContactSelection {
	public ItemList owner;
	
	/*package*/ final void onStateChanged(Result result) {
		if (owner != null) {
			if (result.equals(Result.SUCCESS) || result.equals(Result.EMPTY)) {
				// clear dialogs left over from the previous state
			    CommandCanvas.removeDialogsOfTypes(new int[] {
			        256, 128
			    });
			}
			
			// mode 0 for an empty result with no items, mode 1 otherwise
			int mode = 1;
			// Mode 0 is used only for EMPTY with no items.
			if (result.equals(Result.EMPTY) && items.isEmpty()) {
				mode = 0;
			}
			// An error result with no items leaves the owner's mode unchanged.
			if (result.equals(Result.SUCCESS) || result.equals(Result.EMPTY) || !items.isEmpty()) {
				owner.setMode((byte) mode);
			}
		}
	}

}
