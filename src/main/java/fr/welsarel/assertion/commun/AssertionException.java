package fr.welsarel.assertion.commun;

public class AssertionException extends Exception {
	private static final long serialVersionUID = 1L;

	public AssertionException(String message) {
		super(message);
	}

	public AssertionException(String message, Throwable cause) {
		super(message, cause);
	}
}
