package com.obsavel.watchair.android.mobile.nsd;

import android.net.nsd.NsdServiceInfo;

/**
 * NSD 서비스를 제공하는 아이템의 정보. 즉 서비스 이름, IP 주소, 포트를 저장한다.
 * 
 */
public class NsdItem {
	
	/*
	 *  NsdServiceInfo는 서비스들에대한 기본적인 정보를 담고 있는 객체
	 */
	private NsdServiceInfo _serviceInfo;
	
	private String _serviceType; //멀티 스트리밍 서비스 ServiceType : _watchairstream._tcp.
	private String _serviceName; //객체 마다 이름이 어떻게 되었는지 => Servicname의 고유 값을 가져온다.
	private String _serviceDisplayName; //디바이스에서 실제로 사용자에게 보여질 디바이스의 이름을 가져옴
	private String _address; // 포트에 해당하는 ip주소를 가져온다.
	private int _port;

	/**
	 * Needs a resolved service: getHost() must be non-null, or the constructor throws.
	 */
	public NsdItem(NsdServiceInfo serviceInfo) {
		_serviceInfo = serviceInfo;
		_serviceType = serviceInfo.getServiceType(); //멀티 스트리밍 서비스 ServiceType : _watchairstream._tcp.

		_serviceName = serviceInfo.getServiceName();
		// replace() removes the prefixes wherever they occur, not just at the start. For example,
		// "WatchAir-EEFF" is shown as "EEFF".
		_serviceDisplayName = serviceInfo.getServiceName().replace("TPod-", "").replace("WatchAir-", "");
		
		_address = serviceInfo.getHost().getHostAddress();
		_port = serviceInfo.getPort();
	}
	
	/*
	 * NSDItem 생성자 -> 초기화 시키기
	 */
	public NsdItem(String serviceType, String serviceName, String address, int port)
	{
		_serviceType = serviceType;
		_serviceName = serviceName;
		_serviceDisplayName = serviceName.replace("TPod-", "").replace("WatchAir-", "");
		_address = address;
		_port = port;
		
	}
	
	/*
	 * ServiceInfo 가져오기
	 */
	public NsdServiceInfo getServiceInfo()
	{
		return _serviceInfo;
	}

	/*
	 * 서비스 이름 가져오기
	 */
	public String getServiceName() {
		return _serviceName;
	}

	/* 
	 * 서비스의 디스플레이 된 이름을 가져오기
	 */
	public String getServiceDisplayName() {
		return _serviceDisplayName;
	}
	/*
	 *멀티 스트리밍 서비스 ServiceType : _watchairstream._tcp. 를 가져오기
	 */

	public String getServiceType() {
		return _serviceType;
	}
	//디바이스 IP
	public String getAddress() {
		return _address;
	}
	//디바이스 PORT
	public int getPort() {
		return _port;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("  ServiceType: ").append(_serviceType == null ? "<none>" : _serviceType)
				.append(", serviceName: ").append(_serviceName == null ? "<none>" : _serviceName)
				.append(",     address: ").append(_address == null ? "<none>" : _address)
				.append(",        port: ").append(_port);

		return sb.toString();
	}
}
