/*
 * Stand-in for the Xinhua CNML API, which no registry serves: the exception its parser throws for
 * a file it can't read. Only what CNMLFileFormat calls.
 */
package cnml.apiengine.baseException;

public class CNMLException extends Exception {
	public CNMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
