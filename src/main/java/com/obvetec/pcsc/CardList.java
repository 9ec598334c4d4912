/*
 * Tracks the inserted smart cards whose ATRs NetCard supports, and notifies its Observable
 * observers of changes. The constructor loads the supported ATR list into AtrFilters and hands
 * them to a PcscCards that has this list as its owner. The queries walk PcscCards slots 0 to
 * getAvailableCardsCnt()-1, skip empty slots and match reader names without regard to case.
 */
package com.obvetec.pcsc;

import com.obvetec.cards.NetCard;
import com.obvetec.logging.ILogger;

import java.util.Observable;

public class CardList extends Observable
{
	private AtrFilters atrFilters = new AtrFilters();
	private PcscCards pcscCards = null;
	
	private ILogger logger = null;

	public CardList(ILogger log) throws Exception
	{
		// Load the supported ATR's from the card providers.
    	this.logger = log;
    	
		try
		{
			atrFilters.Add(NetCard.getSupportedAtrList());
			pcscCards = new PcscCards(this, this.logger);
			pcscCards.SetAtrFilters(atrFilters, null);
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to initalize CardList." + t.getMessage());
		}
	}
	
	@SuppressWarnings("static-access")
	public void startWatching()
	{
		pcscCards.StartWatching();
		pcscCards.getAvailableCardsCnt();
	}

	public void stopWatching()
	{
		pcscCards.StopWatching();
	}
	
	public int getPhysicalReadersCount()
	{
		return pcscCards.getPhysicalReadersCount();
	}
	
	public Boolean isReaderAvailable()
	{
		return pcscCards.isReaderAvailable();
	}
	
	public int GetSupportedCardsCount()
	{
		return this.atrFilters.getCnt();
	}
	
	public int GetAvailableCardsCnt(String excludeReader)
	{
		int cnt=0;
		for(int i=0;i<this.pcscCards.getAvailableCardsCnt();i++)
		{
			if(this.pcscCards.getCardReader(i) != null && (excludeReader == null || !excludeReader.equalsIgnoreCase(this.pcscCards.getCardReader(i).getReaderName())))
			{
				cnt++;
			}
		}
		return cnt;
	}
	
	/**
	 * reader must not be null, since equalsIgnoreCase is called on it; null is returned when no
	 * reader matches.
	 */
	public BasicPCSC GetCardPcsc(String reader)
	{
		for(int i=0;i<this.pcscCards.getAvailableCardsCnt();i++)
		{
			if(this.pcscCards.getCardReader(i) != null && reader.equalsIgnoreCase(this.pcscCards.getCardReader(i).getReaderName()))
			{
				return (this.pcscCards.getCardReader(i));
			}
		}
		return null;
	}
	
	/**
	 * cardIndex counts only non-empty slots that are not excluded. With slots [A, null, B] and A
	 * excluded, index 0 gives B; an index out of range gives "".
	 */
	public String GetCardReaderName(int cardIndex, String excludeReader)
	{
		int cnt=0;
		for(int i=0;i<this.pcscCards.getAvailableCardsCnt();i++)
		{
			if(this.pcscCards.getCardReader(i) != null && (excludeReader == null || !excludeReader.equalsIgnoreCase(this.pcscCards.getCardReader(i).getReaderName())))
			{
				if(cardIndex==cnt)
				{
					return this.pcscCards.getCardReader(i).getReaderName();
				}
				cnt++;
			}
		}
		return "";
	}
	
	public Boolean isCardAvailable(String reader)
	{
		for(int i=0;i<this.pcscCards.getAvailableCardsCnt();i++)
		{
			if(this.pcscCards.getCardReader(i) != null)
			{
				// A null or empty reader name matches any card present.
				if(reader == null ||reader.length()==0)
				{
					return true;
				}
					
				if(reader.equalsIgnoreCase(this.pcscCards.getCardReader(i).getReaderName()))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	// marks the list as changed before notifying the observers.
	@Override
	public void notifyObservers(Object o)
	{
		// Observable notifies only after setChanged, so marking here makes every call reach the
		// observers.
		this.setChanged();
		super.notifyObservers(o);
	}

}
