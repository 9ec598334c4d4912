/*
 * Watches the PC/SC readers for the CardList. A daemon thread polls the reader list about once a
 * second and keeps one slot a reader, with the reader's BasicPCSC. A slot offers its reader while
 * it holds a card whose ATR matches the include filters and none of the exclude filters. Any
 * change of the readers or of the cards they hold calls CardList.notifyObservers.
 */
package com.obvetec.pcsc;

import com.obvetec.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class PcscCards
{
	private static final long POLL_INTERVAL_MS = 1000;

	// one slot a reader, as of the last poll.
	private static volatile int availableSlots = 0;

	private static class Slot
	{
		final String readerName;
		final BasicPCSC pcsc;
		boolean cardPresent = false;
		boolean cardSupported = false;

		Slot(String readerName, BasicPCSC pcsc)
		{
			this.readerName = readerName;
			this.pcsc = pcsc;
		}
	}

	private final CardList cardList;
	private final ILogger logger;
	private volatile AtrFilters includeFilters = new AtrFilters();
	private volatile AtrFilters excludeFilters = null;
	private volatile List<Slot> slots = new ArrayList<Slot>();
	private volatile boolean watching = false;
	private Thread watcher = null;

	public PcscCards(CardList cardList, ILogger logger)
	{
		this.cardList = cardList;
		this.logger = logger;
	}

	public void SetAtrFilters(AtrFilters include, AtrFilters exclude)
	{
		this.includeFilters = include;
		this.excludeFilters = exclude;
	}

	public synchronized void StartWatching()
	{
		if (this.watcher != null)
		{
			return;
		}
		this.watching = true;
		this.watcher = new Thread(new Runnable()
		{
			public void run()
			{
				boolean first = true;
				while (watching)
				{
					try
					{
						if (poll() || first)
						{
							cardList.notifyObservers(null);
						}
						first = false;
					}
					catch (Throwable t)
					{
						log("PcscCards: poll failed: " + t.getMessage());
					}
					try
					{
						Thread.sleep(POLL_INTERVAL_MS);
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
		}, "PcscCards watcher");
		this.watcher.setDaemon(true);
		this.watcher.start();
	}

	public synchronized void StopWatching()
	{
		this.watching = false;
		if (this.watcher != null)
		{
			this.watcher.interrupt();
			this.watcher = null;
		}
	}

	public static int getAvailableCardsCnt()
	{
		return availableSlots;
	}

	// the reader of slot i while it holds a supported card, else null.
	public BasicPCSC getCardReader(int i)
	{
		List<Slot> current = this.slots;
		if (i < 0 || i >= current.size())
		{
			return null;
		}
		Slot slot = current.get(i);
		return slot.cardSupported ? slot.pcsc : null;
	}

	public int getPhysicalReadersCount()
	{
		return this.slots.size();
	}

	public boolean isReaderAvailable()
	{
		return getPhysicalReadersCount() > 0;
	}

	// reads the readers and their cards once; true when anything changed.
	private boolean poll()
	{
		List<Slot> old = this.slots;
		List<Slot> next = new ArrayList<Slot>();
		boolean changed = false;

		for (String name : BasicPCSC.getReaderList(this.logger))
		{
			Slot slot = null;
			for (Slot s : old)
			{
				if (s.readerName.equals(name))
				{
					slot = s;
					break;
				}
			}
			if (slot == null)
			{
				try
				{
					slot = new Slot(name, new BasicPCSC(name, this.logger));
				}
				catch (Exception e)
				{
					log("PcscCards: reader " + name + " not usable: " + e.getMessage());
					continue;
				}
			}
			changed |= update(slot);
			next.add(slot);
		}

		if (next.size() != old.size())
		{
			changed = true;
		}
		else
		{
			for (int i = 0; i < next.size(); i++)
			{
				if (next.get(i) != old.get(i))
				{
					changed = true;
				}
			}
		}
		this.slots = next;
		availableSlots = next.size();
		return changed;
	}

	// refreshes the card state of one reader; true when it changed.
	private boolean update(Slot slot)
	{
		boolean present = slot.pcsc.isCardAvailable();
		if (present == slot.cardPresent)
		{
			return false;
		}
		boolean supported = false;
		if (present)
		{
			// a card was inserted: drop a connection left from an earlier card and read its ATR.
			slot.pcsc.CloseCardConnection(false);
			try
			{
				byte[] atr = slot.pcsc.getATR();
				AtrFilters exclude = this.excludeFilters;
				supported = this.includeFilters.DoesAnyMatch(atr) && (exclude == null || !exclude.DoesAnyMatch(atr));
			}
			catch (Exception e)
			{
				// the card could not be read yet; the next poll tries again.
				log("PcscCards: no ATR from " + slot.readerName + ": " + e.getMessage());
				return false;
			}
		}
		slot.cardPresent = present;
		slot.cardSupported = supported;
		return true;
	}

	private void log(String line)
	{
		if (this.logger != null)
		{
			this.logger.WriteLog(5, line);
		}
	}
}
