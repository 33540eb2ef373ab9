/*
 * Unchecked exception that Viewable.show declares for content a view cannot show.
 */
package classfile.view;

public class UnsupportedViewException extends RuntimeException {

	public UnsupportedViewException() { }

	public UnsupportedViewException(String message) {
		super(message);
	}
}
