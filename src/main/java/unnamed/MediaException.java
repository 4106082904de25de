package unnamed;

/**
 * Checked exception for media errors.
 */
public class MediaException extends Exception {
	public MediaException() {
		super();
	}

	/**
	 * Creates a new MediaException with a description of the error
	 * @param message the error description
	 */
	public MediaException(String message) {
		super(message);
	}
}
