package classfile.view;

/**
 * JasminView casts fields and methods to this type and calls show() to print them.
 */
public interface Viewable {
	/**
	 * @exception UnsupportedViewException Handle this exception and do something
	 * appropriate. If this is not desired, then catch
	 * <CODE>RuntimeException</CODE> in your code and throw an
	 * <CODE>Error</CODE>, or handle the exception in some other way.
	 */
	public void show() throws UnsupportedViewException;
}
