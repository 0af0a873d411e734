/*
 * Describes one network entry: id, signal level, priority, connection and encryption flags, and
 * capability text. The string constructor converts raw text into these typed values and
 * substitutes a default for each null argument.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class Network {

	/**
	 * The id and priority stay null from the no-argument constructor, whereas the string
	 * constructor never leaves them null.
	 */
	private String _network_id = null;
	private int _signal_level = 0;
	private String _priority = null;
	private int _connected = 0;
	private int _encryption = 0;
	private String _capabilities = "WPA/WPA2 PSK";

	public Network () {

	}

	/**
	 * Null arguments fall back to "0" for the numeric fields, "" for the id and the default
	 * capability text. A non-null value that does not parse makes the constructor throw
	 * NumberFormatException.
	 */
	public Network(String network_id, String signal_level, String priority, String connected, String encryption, String capabilities) {

		String signal_level_tmp = (signal_level == null) ? "0"
				: signal_level;
		String priority_tmp = (priority == null) ? "0" : priority;
		String connected_tmp = (connected == null) ? "0" : connected;
		String capabilities_tmp = (capabilities == null) ? "WPA/WPA2 PSK" : capabilities;
		String encryption_tmp = (encryption == null) ? "0" : encryption;


		set_network_id((network_id == null) ? "" : network_id);
		// Integer.decode accepts hex and octal prefixes: "0x1F" gives 31, "010" gives 8 and "-5"
		// gives -5.
		set_signal_level(Integer.decode(signal_level_tmp));
		set_priority(priority_tmp);
		set_connected(Integer.decode(connected_tmp));
		set_capabilities(capabilities_tmp);
		// Integer.valueOf parses decimal only, so an encryption value of "0x1" throws, while the
		// same text for signal level or connected would decode to 1.
		set_encryption(Integer.valueOf(encryption_tmp));

	}

	public String get_network_id() {
		return _network_id;
	}

	public void set_network_id(String _netwrok_id) {
		this._network_id = _netwrok_id;
	}

	public int get_signal_level() {
		return _signal_level;
	}

	public void set_signal_level(int _signal_level) {
		this._signal_level = _signal_level;
	}

	public String get_priority() {
		return _priority;
	}

	public void set_priority(String _priority) {
		this._priority = _priority;
	}

	public int get_connected() {
		return _connected;
	}

	public void set_connected(int _connected) {
		this._connected = _connected;
	}

	public String get_capabilities() { return _capabilities; }

	public void set_capabilities(String _capabilities) {
		this._capabilities = _capabilities;
	}

	public int get_encryption() { return _encryption; }

	public void set_encryption(int _encryption) {
		this._encryption = _encryption;
	}

}
