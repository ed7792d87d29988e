/*
 * Checked exception raised by the INSC and NIR checks, built from a message, a cause, both, or
 * nothing.
 */
package edp.gie.fsv.jna;

public class AsipInscException extends Exception {

	private static final long serialVersionUID = 1L;

	public AsipInscException(String message) {
		super(message);
	}
	
	public AsipInscException(String message, Throwable e) {
		super(message, e);
	}
	
	
	public AsipInscException(Throwable e) {
		super(e);
	}
	
	public AsipInscException() {
        super();
    }
}
