/*
 * Groups the identity of one device: unique id, name, vendor, software, hardware and firmware
 * versions, MAC address and model, each kept as a plain string with a getter and a setter. Every
 * field starts as an empty string, so an instance whose setters were never called returns empty
 * text rather than null. A setter given null stores null as it is, and no value is checked or
 * reformatted.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public	class DeviceInfo {
		private String _unique_id = "";
		private String _name = "";
		private String _vendor = "";
		private String _sw_version = "";
		private String _hw_version = "";
		private String _fw_version = "";
		private String _mac_address = "";
		private String _model = "";
		
		public String get_unique_id() {
			return _unique_id;
		}
		public void set_unique_id(String _unique_id) {
			this._unique_id = _unique_id;
		}
		public String get_name() {
			return _name;
		}
		public void set_name(String _name) {
			this._name = _name;
		}
		public String get_vendor() {
			return _vendor;
		}
		public void set_vendor(String _vendor) {
			this._vendor = _vendor;
		}
		public String get_sw_version() {
			return _sw_version;
		}
		public void set_sw_version(String _sw_version) {
			this._sw_version = _sw_version;
		}
		public String get_hw_version() {
			return _hw_version;
		}
		public void set_hw_version(String _hw_version) {
			this._hw_version = _hw_version;
		}
		public String get_fw_version() {
			return _fw_version;
		}
		public void set_fw_version(String _fw_version) {
			this._fw_version = _fw_version;
		}
		public String get_mac_address() {
			return _mac_address;
		}
		public void set_mac_address(String _mac_address) {
			this._mac_address = _mac_address;
		}
		public String get_model() {
			return _model;
		}
		public void set_model(String _model) {
			this._model = _model;
		}
	}
