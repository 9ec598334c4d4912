/*
 * Stand-in for the card's .NET service client library, which no registry serves: the link a
 * Service sends its command APDUs through. The user supplies it (NetCard.CardTransport over PC/SC).
 */
package net.vx4.lib.smartcard.netcard.core;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public abstract class TransportProvider
{
	// the card's answer to one command, or null when there is none.
	public abstract ResponseAPDU transmitPDU(CommandAPDU apdu);
}
