/*
 * Stand-in for the Xinhua CNML API, which no registry serves: hands out the parser. Only what
 * CNMLFileFormat calls.
 */
package cnml.apifactory;

public class CNMLAPIFactory {
	public static CNMLAPI getInstance() {
		return new CNMLAPI();
	}
}
