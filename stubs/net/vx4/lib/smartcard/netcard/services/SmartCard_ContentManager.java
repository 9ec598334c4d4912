/*
 * Stand-in for the card's .NET service client library, which no registry serves: the card's
 * content manager service; each call is marshalled through the Service.
 */
package net.vx4.lib.smartcard.netcard.services;

import net.vx4.lib.smartcard.netcard.core.Marshal;
import net.vx4.lib.smartcard.netcard.core.Service;

public class SmartCard_ContentManager
{
	private final Service service;

	public SmartCard_ContentManager(Service service)
	{
		this.service = service;
	}

	public byte[] get_SerialNumber()
	{
		Marshal r = service.call("get_SerialNumber");
		return r == null ? null : r.getBytes();
	}
}
