/*
 * Drives one smart-card reader through javax.smartcardio. setReaderName, or the two-argument
 * constructor, must pick the terminal before OpenCardConnection connects; Execute and
 * getBasicChannel then need that open card. isCardAvailable uses its own probe connection and
 * picks its detection mode once per instance. A static busy flag makes Execute and getReaderList
 * wait for each other, even across instances.
 */
package com.obvetec.pcsc;

import com.obvetec.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

// Simple PCSC class based solely upon javax.smartcardio.
public class BasicPCSC
{
    private String readerName = "";
    private CardTerminal terminal = null;
    private Card card = null;
    /**
     * Used only by isCardAvailable, separate from the card that Execute uses.
     */
    private Card probeCard = null;
    private boolean statusDetected=false;
    private boolean simpleDetection=false;
    /**
     * Static, so it is shared by all instances; it stops getReaderList from logging the same
     * failure on every call.
     */
    private static boolean noReaderLogged=false;
    
	private ILogger logger = null;
    
    public String getReaderName() { return this.readerName; }
    
    public void setReaderName(String r) throws Exception
    {
    	TerminalFactory factory = TerminalFactory.getDefault();

    	log("BasicPCSC - setReaderName - entered");
    	// get(0) throws when the list is empty, so with no readers this method fails before the
    	// search.
    	log("BasicPCSC - setReaderName - factory.terminals.list : " + factory.terminals().list().get(0));
    	log("BasicPCSC - setReaderName - readers : null");
    	
     
        List<CardTerminal> readers = factory.terminals().list();
        
    	log("BasicPCSC - setReaderName - readers : " + readers.get(0));               
        
        this.terminal = null;
        
        // The name must match exactly, case included; the first match wins. terminal was reset
        // above, so a failed search leaves it null.
        for(int i=0;i<readers.size();i++)
        {
           	if(readers.get(i).getName().equals(r))
           	{
           		this.terminal = readers.get(i);
           		break;
           	}
        }
        if(this.terminal == null)
        {
        	throw new Exception("BasicPCSC: reader not found.");
        }
        this.readerName = r;
    }

    public BasicPCSC(String reader, ILogger logger) throws Exception
    {
    	this.logger = logger;
        setReaderName(reader);
    }

    public BasicPCSC(ILogger logger)
    {
    	this.logger = logger;
    }
    
    public void OpenCardConnection() throws Exception
    {
    	log("OpenCardConnection", getReaderName());
    	
    	if(this.card == null)
    	{
    		// "*" lets the terminal choose any protocol.
    		this.card = this.terminal.connect("*");
    	}
    	else
    	{
    		try
    		{
    			// Used as a liveness check; if it throws, for example after the card was
    			// disconnected, a new connection is made.
    			this.card.getBasicChannel();
    		}
    		catch(Exception e)
    		{
    			this.card = this.terminal.connect("*");
    		}
    	}
    }
    
    public void CloseCardConnection(boolean reset)
    {
    	log("CloseCardConnection", "into reset=" + reset);
    	try
    	{
    		this.card.disconnect(reset);
    	}
    	catch(Exception e)
    	{
    		//we intentioanlly supress this exception.
    	}
    	
    	// Cleared even when disconnect fails, so the next OpenCardConnection always connects
    	// again.
    	this.card = null;
    }
    
    public CardChannel getBasicChannel() throws Exception
    {
    	return this.card.getBasicChannel();
    }
    
    public void BeginTransaction()
    {
    	log("BeginTransaction", "into");
    	
		// Any failure is ignored, including a NullPointerException when no card is open.
		try { this.card.beginExclusive(); } catch(Exception e) {} // exception intentionally supressed
    }
    
    public void EndTransaction()
    {
    	log("EndTransaction", "into");
    	
		try { this.card.endExclusive(); } catch(Exception e) {} // exception intentionally supressed
    }

    public byte[] getATR() throws Exception
    {
    	// Opens or revives the connection first, so this works without a prior OpenCardConnection.
    	OpenCardConnection();
    	
    	return this.card.getATR().getBytes();
    }

    public boolean isCardAvailable()
    {
    	if(this.terminal == null) return false;
    	
    	try
    	{
    		if(!this.statusDetected)
    		{
    			try
    			{
    				// probe card status detection mode.
    				if(this.terminal.isCardPresent())
    				{
    					// The card is reported present: if a connection also succeeds, the
    					// presence flag is trusted (simple mode); if the connection fails, heavy
    					// mode is used.
    					try { this.simpleDetection=true;this.terminal.connect("*"); } catch(Exception e) { this.simpleDetection = false; } 
    				}
    				else
    				{
    					// The card is reported absent: if a connection still succeeds, the flag is
    					// not trusted (heavy mode); otherwise simple mode is used.
    					try { this.simpleDetection=false;this.terminal.connect("*"); } catch(Exception e) { this.simpleDetection = true; }
    				}
    				
    				if(this.simpleDetection)
    				{
    					log("PCSC: simple card status detection mode  (" + this.terminal.getName() + ")");
    				}
    				else
    				{
    					log("PCSC: heavy card status detection mode  (" + this.terminal.getName() + ")");
    				}
    				// Reached only if isCardPresent did not throw; otherwise detection is tried
    				// again on the next call.
    				this.statusDetected=true;
    			}
    			catch(Exception e)
    			{
    			}
    		}
    		
    		if(this.statusDetected && this.simpleDetection)
    		{
    			return this.terminal.isCardPresent();
    		}

    		// In heavy mode, a card counts as present only if a probe connection exists or can be
    		// made. A failed connect leads to the catch below, which clears probeCard and returns
    		// false.
    		if(this.probeCard == null)
    		{
    			this.probeCard = this.terminal.connect("*");
    		}
    		else
    		{
    			try
    			{
    				log("PCSC: isCardAvailable try basic channel");
    				
   					this.probeCard.getBasicChannel();
    			}
    			catch(Exception e)
    			{
    				log("PCSC: isCardAvailable try basic channel ex=" + e.getMessage());
    				
    				this.probeCard = this.terminal.connect("*");
    			}
    		}
    		return true;
    	}
    	catch(Exception e)
    	{
    		log("PCSC: isCardAvailable exception" + e.getMessage());
    	}
    	this.probeCard = null;
    	return false;
    }
    
    public BasicAPDU Execute(BasicAPDU apdu) throws Exception
    {
    	// Waits until no Execute or getReaderList call is running in any instance; the finally
    	// block releases the flag even when an exception is thrown.
    	BasicPCSC.beginOperation();
    	try
    	{
    		if(this.card == null)
    		{
    			throw new Exception("BasicPCSC.Execute: reader not connected");
    		}

    		CardChannel channel = this.card.getBasicChannel();
    		ResponseAPDU r = channel.transmit(new CommandAPDU(apdu.getBytes()));

    		// The response data and the status word go back as a new BasicAPDU.
    		return new BasicAPDU(r.getData(),r.getSW());
    	}
    	finally
    	{
    		BasicPCSC.endOperation();
    	}
    }

    public static List<String> getReaderList(ILogger logger)
    {
    	BasicPCSC.beginOperation();
    	try
    	{
    		List<String> readerlist = new ArrayList<String>();
    		TerminalFactory factory = TerminalFactory.getDefault();

    		List<CardTerminal> readers = null;
    		boolean printErr = false;
    		// Listing is tried up to five times; only the first failure is logged, and printErr
    		// makes a later success log "ok" once.
    		for(int i=0;i<5;i++)
    		{
    			try
    			{
    				readers = factory.terminals().list();
    				break;
    			}
    			catch(Throwable t)
    			{
    				printErr = true;
    				if(i==0) BasicPCSC.log(logger, "factory.terminals: " + t.getMessage());
    			}
    		}
    		if(readers == null)
    		{
    			throw new Exception("BasicPCSC: reader not found [1].");
    		}

    		if(printErr) BasicPCSC.log(logger, "factory.terminals: ok");

    		if(readers.size() == 0)
			{
    			if(!noReaderLogged)
    			{
        			try
        			{
        				BasicPCSC.log(logger, "TerminalFactory: " + factory.getType());
        				// With no readers and a factory of type "None", a PC/SC factory is
        				// requested and the result discarded; if that throws, the error is logged
        				// and noReaderLogged stops further attempts.
        				if(factory.getType().equals("None"))
        				{
        					TerminalFactory.getInstance("PC/SC", null);
        				}
        			}
        			catch(Exception e)
        			{
        				BasicPCSC.log(logger, "Error: " + e.getMessage());
        				noReaderLogged = true;
        			}
    			}
    			return readerlist;
			}
    		else
    		{
    			for(int i=0;i<readers.size();i++)
    			{
    				readerlist.add(readers.get(i).getName());
    			}
    			// Reset so that the next failure is logged again.
    			noReaderLogged = false;
    			return readerlist;
    		}
    	}
    	catch(Exception e)
    	{
    		if(!noReaderLogged)
    		{
    			BasicPCSC.log(logger, "PCSC_ERROR: getReaderList: " + e.getMessage());
    			noReaderLogged = true;
    		}
    	}
    	finally
    	{
    		BasicPCSC.endOperation();
    	}
    	// Reached only after an exception; callers get an empty list instead of the error.
    	return new ArrayList<String>();
    }
    
    private static void log(ILogger logger, String line)
    {
    	try
    	{
    		if(logger != null)
    		{
	    		int LEVEL_DEBUG = 5;
	    		// Every message goes out at level 5; if the logger throws, the line goes to
	    		// standard output instead. A null logger means the message is dropped.
	    		logger.WriteLog(LEVEL_DEBUG, line);
    		}
    	}
    	catch(Throwable t)
    	{
			System.out.println(line);
    	}
    }

    private void log(String line)
    {
    	log(this.logger, line);
    }

    private void log(String method, String line)
    {
    	// The hash code tells apart the log lines of different instances.
    	log(this.logger, "[BasicPCSC." + method + "] this=" + this.hashCode() + ": " + line);
    }

    
	// synchronize the actual APDU exchange; only one operation runs at a time.
	private static volatile boolean busy=false;

	private static synchronized boolean isBusy()
	{
		return busy;
	}
	
	private static synchronized void setBusy(boolean b)
	{
		busy=b;
	}
	
	// the check and the setting of busy hold the class lock together; waiting releases it.
	private static synchronized void beginOperation()
	{
		boolean b = isBusy();
		while(b)
		{
			// beginOperation holds the class monitor, and wait releases it so endOperation can
			// clear the flag; the flag is checked again after each wait of up to 100 ms.
			try { BasicPCSC.class.wait(100); } catch(Throwable t) { }
			b=isBusy();
		}
		setBusy(true);
	}
	
	private static synchronized void endOperation()
	{
		setBusy(false);
	}
}
