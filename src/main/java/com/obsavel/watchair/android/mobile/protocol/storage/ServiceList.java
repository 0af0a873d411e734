/*
 * Keeps Service records in insertion order in a list the constructor creates. get_service returns
 * null for an index at or past the end instead of throwing.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import java.util.ArrayList;

public class ServiceList 
{
	private ArrayList<Service> _services = null;
	
	public ServiceList()
	{
		_services = new ArrayList<Service>();
		_services.clear();		
	}
	
	public void clear()
	{
		if( _services != null )
			_services.clear();
	}
	
	public int get_number_of_services()
	{
		return (_services != null) ? _services.size() : 0;
	}
	
	public void add_service(Service service)
	{
		if( _services != null )
			_services.add(service);
	}
	
	public Service get_service(int index)
	{
		Service service = null;
		if( _services != null && index < _services.size())
			service = _services.get(index);
		return service;
	}
}
