/*
 * Stand-in for the card's .NET service client library, which no registry serves: the entry point
 * that hands out the card's content manager and access manager and marshals each of their calls
 * into one APDU through the transport (wire format in Marshal).
 */
package net.vx4.lib.smartcard.netcard.core;

import javax.smartcardio.ResponseAPDU;

import net.vx4.lib.smartcard.netcard.services.SmartCard_AccessManager;
import net.vx4.lib.smartcard.netcard.services.SmartCard_ContentManager;

public class Service
{
	private final TransportProvider transport;
	private final SmartCard_ContentManager contentManager;
	private final SmartCard_AccessManager accessManager;

	private Service(TransportProvider transport)
	{
		this.transport = transport;
		this.contentManager = new SmartCard_ContentManager(this);
		this.accessManager = new SmartCard_AccessManager(this);
	}

	public static Service getInstance(TransportProvider transport)
	{
		return new Service(transport);
	}

	public SmartCard_ContentManager getContentManager()
	{
		return contentManager;
	}

	public SmartCard_AccessManager getAccessManager()
	{
		return accessManager;
	}

	/**
	 * Sends one call and returns a reader on its return value. A card-side exception throws
	 * ExceptionType, except an answer whose namespace id has its top byte set: real namespace ids
	 * are below 2^24, so such an id is the transport's mark that it reports this exception itself
	 * (from the answer it kept), and the call returns null without a value.
	 */
	public Marshal call(String method, Object... args)
	{
		ResponseAPDU r = transport.transmitPDU(Marshal.command(method, args));
		if (r == null)
		{
			throw new ExceptionType(method + ": no answer from the card");
		}
		byte[] a = r.getData();
		if (r.getSW() != 0x9000 || a.length < 6)
		{
			throw new ExceptionType(String.format("%s: status %04X, %d bytes", method, r.getSW(), a.length));
		}
		int exceptionId = ((a[4] & 0xFF) << 8) | (a[5] & 0xFF);
		if (exceptionId != 0)
		{
			if ((a[0] & 0xFF) == 0xFF)
			{
				return null;
			}
			throw new ExceptionType(String.format("%s: card exception %d in namespace %d", method, exceptionId,
					new Marshal(a, 0).getInt()));
		}
		return new Marshal(a, 6);
	}
}
