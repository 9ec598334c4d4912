/*
 * Stand-in for the PC/SC smart card reader (a device): a security provider offering the
 * javax.smartcardio TerminalFactory type "StandIn" with one reader that always holds one .NET
 * card (MemoryNetCard). stubs/stand-in.security registers this class as a provider and
 * -Djavax.smartcardio.TerminalFactory.DefaultType=StandIn makes TerminalFactory.getDefault()
 * use it.
 */
package standin.reader;

import java.security.Provider;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class StandInProvider extends Provider
{
	private static final long serialVersionUID = 1L;

	private static final String READER_NAME = "StandIn Reader 0";

	private static final CardTerminal TERMINAL = new Terminal();

	public StandInProvider()
	{
		super("StandIn", "1.0", "Stand-in reader holding an in-memory .NET card");
		put("TerminalFactory.StandIn", Factory.class.getName());
	}

	public static final class Factory extends TerminalFactorySpi
	{
		public Factory(Object params)
		{
		}

		@Override
		protected CardTerminals engineTerminals()
		{
			return new Terminals();
		}
	}

	private static void pause(long timeout) throws CardException
	{
		if (timeout < 0)
		{
			throw new IllegalArgumentException("negative timeout");
		}
		try
		{
			Thread.sleep(timeout == 0 ? Long.MAX_VALUE : timeout);
		}
		catch (InterruptedException e)
		{
			throw new CardException("interrupted", e);
		}
	}

	// the one reader; its card is never removed, so nothing ever changes.
	private static final class Terminals extends CardTerminals
	{
		@Override
		public List<CardTerminal> list(State state) throws CardException
		{
			if (state == State.ALL || state == State.CARD_PRESENT)
			{
				return Collections.singletonList(TERMINAL);
			}
			return Collections.emptyList();
		}

		@Override
		public boolean waitForChange(long timeout) throws CardException
		{
			pause(timeout);
			return false;
		}
	}

	private static final class Terminal extends CardTerminal
	{
		@Override
		public String getName()
		{
			return READER_NAME;
		}

		@Override
		public Card connect(String protocol) throws CardException
		{
			if (!"*".equals(protocol) && !"T=1".equalsIgnoreCase(protocol))
			{
				throw new CardException("protocol " + protocol + " not supported");
			}
			return new StandInCard(MemoryNetCard.getCard());
		}

		@Override
		public boolean isCardPresent() throws CardException
		{
			return true;
		}

		@Override
		public boolean waitForCardPresent(long timeout) throws CardException
		{
			if (timeout < 0)
			{
				throw new IllegalArgumentException("negative timeout");
			}
			return true;
		}

		@Override
		public boolean waitForCardAbsent(long timeout) throws CardException
		{
			pause(timeout);
			return false;
		}
	}
}
