/*
 * Stand-in for the PC/SC connection to the card in the stand-in reader (a device): one
 * javax.smartcardio Card (T=1) whose basic channel hands each command to the in-memory .NET card
 * (MemoryNetCard). A disconnect with reset clears the card's logons and challenges.
 */
package standin.reader;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Exclusive access is never taken or checked here: beginExclusive and endExclusive only test the
 * connection, unlike javax.smartcardio, where beginExclusive locks the card to the calling thread
 * and endExclusive throws IllegalStateException when that thread holds no lock.
 */
final class StandInCard extends Card
{
	private final MemoryNetCard card;
	private final CardChannel channel = new Channel();
	private volatile boolean connected = true;

	StandInCard(MemoryNetCard card)
	{
		this.card = card;
	}

	private void checkConnected()
	{
		if (!connected)
		{
			throw new IllegalStateException("card has been disconnected");
		}
	}

	@Override
	public ATR getATR()
	{
		return new ATR(MemoryNetCard.ATR);
	}

	@Override
	public String getProtocol()
	{
		return "T=1";
	}

	@Override
	public CardChannel getBasicChannel()
	{
		checkConnected();
		return channel;
	}

	@Override
	public CardChannel openLogicalChannel() throws CardException
	{
		throw new CardException("logical channels not supported");
	}

	@Override
	public void beginExclusive() throws CardException
	{
		checkConnected();
	}

	@Override
	public void endExclusive() throws CardException
	{
		checkConnected();
	}

	@Override
	public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException
	{
		throw new CardException("control commands not supported");
	}

	@Override
	public void disconnect(boolean reset) throws CardException
	{
		if (connected && reset)
		{
			card.reset();
		}
		connected = false;
	}

	private final class Channel extends CardChannel
	{
		@Override
		public Card getCard()
		{
			return StandInCard.this;
		}

		@Override
		public int getChannelNumber()
		{
			checkConnected();
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command) throws CardException
		{
			checkConnected();
			if (command.getCLA() != 0x80)
			{
				return new ResponseAPDU(new byte[] { 0x6E, 0x00 });
			}
			if (command.getINS() != 0xC2)
			{
				return new ResponseAPDU(new byte[] { 0x6D, 0x00 });
			}
			if (command.getP1() != 0 || command.getP2() != 0)
			{
				return new ResponseAPDU(new byte[] { 0x6B, 0x00 });
			}
			byte[] answer = card.process(command.getData());
			byte[] response = Arrays.copyOf(answer, answer.length + 2);
			response[answer.length] = (byte) 0x90;
			return new ResponseAPDU(response);
		}

		@Override
		public int transmit(ByteBuffer command, ByteBuffer response) throws CardException
		{
			byte[] c = new byte[command.remaining()];
			command.get(c);
			byte[] r = transmit(new CommandAPDU(c)).getBytes();
			response.put(r);
			return r.length;
		}

		@Override
		public void close() throws CardException
		{
			throw new IllegalStateException("the basic channel cannot be closed");
		}
	}
}
