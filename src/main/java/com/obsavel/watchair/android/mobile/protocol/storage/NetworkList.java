/*
 * Keeps an ordered, growable list of Network entries with add, indexed lookup, count and clear.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import java.util.ArrayList;

public class NetworkList {
	private ArrayList<Network> _networks = null;

	public NetworkList() {
		_networks = new ArrayList<Network>();
		_networks.clear();
	}

	public void clear() {
		if( null != _networks ) {
			_networks.clear();
		}
	}

	public int get_number_of_networks() {
		return (null != _networks) ? _networks.size() : 0;
	}


	public void add_network(Network network) {
		if ( null != _networks ) {
			_networks.add(network);
		}
	}

	/**
	 * An index at or past the size yields null instead of throwing.
	 */
	public Network get_network(int index) {
		Network network = null;

		if( _networks != null ) {
			if( index < _networks.size() ) {
				network =  _networks.get(index);
			}
		}

		return network;
	}

	/**
	 * Returns the internal list itself, so a caller that modifies it changes this object's
	 * contents and count.
	 */
	public ArrayList<Network> get_networks() {
		return _networks;
	}

}
