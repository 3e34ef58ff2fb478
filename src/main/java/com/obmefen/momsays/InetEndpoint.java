package com.obmefen.momsays;

import java.io.Serializable;
import java.net.Inet4Address;

public class InetEndpoint implements Serializable {

	private static final long serialVersionUID = 1L;

	public Inet4Address mInet4Address;
	public Integer mPort;
	
	public InetEndpoint(Inet4Address inet4Address, Integer port) {
		super();
		mInet4Address = inet4Address;
		mPort = port;
	}
	
	@Override
	public String toString() {
		return mInet4Address.getHostAddress() + ":" + mPort;
	}
}
