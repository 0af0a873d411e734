/*
 * Holds the streaming state: a status code, an access count, a growing list of clients, user id
 * and profile, and service information. Numeric values arrive as strings and are decoded when set.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import java.util.ArrayList;
import java.util.List;

public class StreamingStatus 
{
	/**
	 * Integer fields start at 0 until their string setters are called.
	 */
	private int _status = 0;
	private int _number_of_accessed = 0;
	private List<Client> _clients = null;

	private String userId = null;
	private String userProfile = null;
	
	private StreamingStatusServiceInformation serviceInformation = null;
	
	public StreamingStatus()
	{
		_clients = new ArrayList<Client>();
		serviceInformation = new StreamingStatusServiceInformation();
	}
	
	public int getStatus() 
	{
		return _status;
	}

	/**
	 * Integer.decode reads decimal, hex ("0x") or leading-zero octal; text that is not a number
	 * throws NumberFormatException and null throws NullPointerException, and either way the old
	 * value is kept.
	 */
	public void setStatus(String status) 
	{
		this._status = Integer.decode(status);
	}

	public int getNumberOfAccessed() 
	{
		return _number_of_accessed;
	}

	public void setNumberOfAccessed(String number_of_accessed) 
	{
		this._number_of_accessed = Integer.decode(number_of_accessed);
	}

	/**
	 * Clients are only ever appended, in the order they arrive; nothing here removes one.
	 */
	public void addClient(Client client)
	{
		_clients.add(client);
	}
	
	public int getNumberOfClients()
	{
		return _clients.size();
	}

	/**
	 * An index outside 0 to size minus one returns null instead of throwing, so callers must check
	 * for null.
	 */
	public Client getClient(int index)
	{
		if(index < 0 || index >= _clients.size())
		{
			return null;
		}
		else
		{
			return _clients.get(index);
		}
	}
	
	public void setServiceInformation(
			StreamingStatusServiceInformation serviceInformation) 
	{
		this.serviceInformation = serviceInformation;
	}

	public StreamingStatusServiceInformation getServiceInformation() 
	{
		return serviceInformation;
	}
	
	public void setUserId(String userId)
	{
		this.userId = userId;
	}
	
	public String getUserId() 
	{
		return userId;
	}
	
	public String getUserProfile() {
		return userProfile;
	}
	
	public void setUserProfile(String userProfile) {
		this.userProfile = userProfile;
	}
	
	@Override
	public String toString()
	{
		// Prints the status code, access count and client count only, not the client details.
		StringBuffer sb = new StringBuffer();
		
		sb.append("StreamingStatus [");
		sb.append("status=");
		sb.append(getStatus());
		sb.append(", ");
		sb.append("NumberOfAccessed=");
		sb.append(getNumberOfAccessed());
		sb.append(", ");
		sb.append("NumberOfClients=");
		sb.append(getNumberOfClients());
		sb.append("]");
		
		return sb.toString();
	}
}
