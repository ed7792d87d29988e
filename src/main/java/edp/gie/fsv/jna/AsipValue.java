package edp.gie.fsv.jna;

/**
 * Valeur (NIR ou INSC) et sa cle.
 */
public class AsipValue {
	private final String value;
	private final String key;

	public AsipValue(String value, String key) {
		this.value = value;
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}
}
