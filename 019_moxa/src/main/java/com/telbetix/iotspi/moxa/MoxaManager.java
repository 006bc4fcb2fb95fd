/*
 * Reads one reply from a serial device per call and hands it back as a cleaned string, with
 * listener lists for events and log text alongside. Callers first pass a configuration to init,
 * which only creates the port object; each getResponse call then opens the port, applies the
 * configured parameters, optionally sends a command, waits, reads whatever bytes are available and
 * closes the port again. The optional delimiter field is shared across calls and picks the last
 * delimited segment of each reply. Failures are never thrown by getResponse; they come back as
 * text starting with "NoData - ".
 */
package com.telbetix.iotspi.moxa;

import com.telbetix.iotspi.moxa.config.FlowControl;
import com.telbetix.iotspi.moxa.config.Parity;
import com.telbetix.iotspi.moxa.config.SerialPortConfig;
import com.telbetix.iotspi.moxa.listener.LogReceiverInterface;
import com.telbetix.iotspi.moxa.listener.MoxaManagerEvent;
import com.telbetix.iotspi.moxa.listener.MoxaManagerListener;

import java.util.ArrayList;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class MoxaManager
{
    private boolean							iDebugMode		= false;
    /**
     * Rebuilt on every getResponse call, so it only holds the bytes of the latest read.
     */
    StringBuilder                           iMessage; 
    /**
     * Empty means no splitting. The value "CR" is turned into the single carriage-return character
     * the first time getResponse runs.
     */
    private String                          iDelimitatore   = "";
    private ArrayList<MoxaManagerListener>	iListenerList	= new ArrayList<MoxaManagerListener>();
    private ArrayList<LogReceiverInterface>	iLoggerList		= new ArrayList<LogReceiverInterface>();
    
    public static final char                CR              = 13;
    private SerialPort						iSerialPort		= null;
	private SerialPortConfig				iSerialPortConfig	= null;

 
    public ArrayList<MoxaManagerListener> getListenerList()
    {
        return iListenerList;
    }

    public void addMoxaManagerListener( MoxaManagerListener aListener )
    {
        getListenerList().add(aListener);
    }

    public void removeMoxaManagerListener( MoxaManagerListener aListener )
    {
        getListenerList().remove(aListener);
    }

    public ArrayList<LogReceiverInterface> getLogListenerList()
    {
        return iLoggerList;
    }

    public void addLogListener( LogReceiverInterface aListener )
    {
        getLogListenerList().add(aListener);
    }

    public void removeLogListener( LogReceiverInterface aListener )
    {
        getLogListenerList().remove(aListener);
    }

    /**
     * Calls each registered listener in the order it was added, on the caller's thread. A listener
     * that adds or removes listeners during this loop makes the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    public void forwardEvent( MoxaManagerEvent aEvent )
    {
        ArrayList<MoxaManagerListener> vList = getListenerList();

        for (MoxaManagerListener vSerialListener : vList)
        {
            vSerialListener.fireMoxaEvent(aEvent);
        }
    }
    
    

    /**
     * Needs init or setSerialPort to have run first, because the port field starts as null.
     */
    public boolean writeCommand( String aCommand ) throws SerialPortException
    {
        return iSerialPort.writeString(aCommand);
    }

    

    /**
     * Returns false rather than throwing when the close fails; the stack trace is only printed.
     */
    public boolean disconnectPort()
	{
		boolean vRet = false;

		try
		{
			vRet = iSerialPort.closePort();            
		} 
		
		catch (SerialPortException e)
		{
			e.printStackTrace();
		}

		return vRet;
	}

    /**
     * Only creates the port object from the configured port name and keeps the configuration;
     * nothing is opened here, and the result is true whenever no exception is thrown.
     */
    public boolean init( SerialPortConfig aSerialPortConfig )
    {
        log("Inizializzazione metodo init...");
        setSerialPortConfig(aSerialPortConfig);        
        iSerialPort = new SerialPort(getSerialPortConfig().getPorta());
        
        log("Interfaccia avviata correttamente.");

        return true;
    }
    
    public void setDebugMode(boolean debug) {
    	iDebugMode=debug;
    }
    public boolean isDebugMode() {
    	return iDebugMode;
    }
    
    /**
     * Returns the payload, or a message starting with "NoData - " when there is no usable reply;
     * the result is never null. Opening, setting parameters, writing or reading can throw
     * SerialPortException, and any of these ends as "NoData - Moxa non rilevato".
     */
    public String getResponse() 
    {
        String ritorno = null;

        try {

            // The field itself is overwritten, so later calls and getDelimitatore see the
            // carriage-return character, not "CR".
            if("CR".equals(iDelimitatore))
                iDelimitatore=""+CR;

            // The port is opened and closed inside every call, so a port left open by another
            // caller makes the open throw.
            iSerialPort.openPort();
            iSerialPort.setParams(
            		getSerialPortConfig().getBaud(), 
            		getSerialPortConfig().getDataBit(), 
            		getSerialPortConfig().getBitStop(), 
            		getSerialPortConfig().getParity().getParityCode());
            iSerialPort.setFlowControlMode(getSerialPortConfig().getFlowControl().getFlowControlCode());
       
            if(iSerialPort.isOpened())
            {
                // Scrivo comando
                if(!getSerialPortConfig().getTipoLettura().equalsIgnoreCase("Continua"))
                {
                	iSerialPort.writeString(getSerialPortConfig().getComando());
                }   

                try
                {
                    iMessage = new StringBuilder();
                    // The wait in milliseconds gives the device time to answer; readBytes then
                    // takes only what has already arrived and does not wait for more.
                    Thread.sleep(getSerialPortConfig().getDelay());
                    byte[] buffer = iSerialPort.readBytes();
                    // A null buffer is reported with the same text as a port that failed to open.
                    if (buffer != null)
                    {
                        for(byte b : buffer)
                        {
                            // Each byte becomes one char, bytes above 127 kept unsigned.
                            iMessage.append((char)(b & 0xFF));
                            if(isDebugMode())
                            	System.out.println("c: "+(char)b+ " "+Integer.toHexString(b)); //leggo carattere per carattere
                        }

                        if(iMessage.length()!=0 && !"".equals(iDelimitatore))
                        {
                        	// The delimiter is split on as literal text. Only the last segment is
                        	// kept: "12\r34\r56" split on "\r" gives "56". Trailing empty segments
                        	// are dropped, so "12\r34\r" gives "34". Input made only of delimiters
                        	// gives an empty array.
                        	String[] splits = iMessage.toString().split(Pattern.quote(iDelimitatore));

                            if(splits.length>0)
                            	iMessage = new StringBuilder(splits[splits.length-1]);
                            else {
                            	ritorno = "NoData - Delimitatore non trovato - "+ iMessage.toString();
                            	iMessage = new StringBuilder();

                            }
                        }
                        
                        // Example with delimiter "\r": input "\r\r" yields no segments, so the
                        // text at 166 is kept and the message is emptied; this branch is skipped
                        // and the check at 178 leaves that text unchanged.
                        if(iMessage.length()!=0)
                        {
                        	// Stray line breaks are stripped from the payload even when no
                        	// delimiter is set.
                        	ritorno = iMessage.toString().replace("\n", "").replace("\r", "");
                        }
                        else 
                        {
                           if(null==ritorno)
                               ritorno = "NoData - Lettura senza valore";
                       }
                    }
                    else 
                    {
                        ritorno = "NoData - Porta chiusa";
                    }
                    // Closing here, before the finally block, means the isOpened check there
                    // normally finds the port already closed.
                    iSerialPort.closePort();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    // the caller's interrupt is kept
                    Thread.currentThread().interrupt();
                    ritorno = "NoData - "+e.getMessage();
                }
            }
            else
                ritorno = "NoData - Porta chiusa";

        }
        catch (SerialPortException e) {
            ritorno = "NoData - Moxa non rilevato";
        }
        finally {
            // a failure after the open still closes the port, so the next call can open it
            try {
                if(iSerialPort.isOpened())
                    iSerialPort.closePort();
            }
            catch (SerialPortException e) {
                e.printStackTrace();
            }
        }
       
        if(ritorno==null)
            ritorno="NoData - valore nullo";

        return ritorno;
    }

    
    

	
    /**
     * Sends the text to each registered log receiver in the order they were added; with none
     * registered it does nothing.
     */
    public void log( String aText )
    {
        for (LogReceiverInterface vLogger : iLoggerList)
        {
            vLogger.logForward(aText);
        }
    }
    
    
    
	public SerialPortConfig getSerialPortConfig()
	{
		return iSerialPortConfig;
	}

	public void setSerialPortConfig(SerialPortConfig iSerialPortConfig)
	{
		this.iSerialPortConfig = iSerialPortConfig;
	}

	public SerialPort getSerialPort()
	{
		return iSerialPort;
	}

	public void setSerialPort(SerialPort iSerialPort)
	{
		this.iSerialPort = iSerialPort;
	}

	public String getDelimitatore() {
		return iDelimitatore;
	}

	public void setDelimitatore(String iDelimitatore) {
		this.iDelimitatore = iDelimitatore;
	}

	
	/** 
	 * Valori letti dagli argomenti con indice dispari:
	 * 1:porta
	 * 3:baud
	 * 5:bit
	 * 7:stop
	 * 9:parita
	 * 11:controllo dati
	 * 13:tipo lettura
	 * 15:comando
	 * 17:delay
	 * 19:posizioni decimali
	 * 21:lunghezza stringa
	 * 23:debugMode
	 */
	public static void main(String[] args) throws SerialPortException, SerialPortTimeoutException, InterruptedException  
    {
        // The first part runs the same last-segment logic as getResponse on a fixed string. Here
        // the delimiter is used as a regular expression without quoting, which for a carriage
        // return matches the same way, so "daCiccio\rPasticcio\rDolo" gives "Dolo" and both print
        // calls show "Dolo".
        String ritorno = null;
         
        	String vDelimitatore="\r";
    	 
        	 StringBuilder vMessage = new StringBuilder("daCiccio\rPasticcio\rDolo");
        	 
        	 String[] splits = vMessage.toString().split(vDelimitatore);
        	 
        	 if(splits.length>0)
        		vMessage = new StringBuilder(splits[splits.length-1]);
        	 else {
        		 ritorno = "NoData - Delimitatore non trovato - "+ vMessage.toString();
        		 vMessage = new StringBuilder();
        	 }
        	
        	 if(vMessage.length()!=0)
        	        ritorno = vMessage.toString().replace("\n", "").replace("\r", "");
        	      else {
        	          if(null==ritorno)
        	              ritorno = "NoData - Lettura senza valore";
        	      }
    	 
    	 
    	 
    	 System.out.println(vMessage);
         
    	 System.out.println(ritorno);
    	 
    	 
    	 
    	 // Settings are read only from odd indexes, so at least 24 arguments are needed; fewer
    	 // make the array access throw, and a non-numeric value at a numeric index makes parseInt
    	 // throw NumberFormatException.
    	 SerialPortConfig serialPortConfig= new SerialPortConfig();
    	 serialPortConfig.setPorta(args[1]);
    	 serialPortConfig.setBaud(Integer.parseInt(args[3]));
    	 serialPortConfig.setDataBit(Integer.parseInt(args[5]));
    	 serialPortConfig.setBitStop(Integer.parseInt(args[7]));
    	 serialPortConfig.setParity(Parity.getParity(Integer.parseInt(args[9])));
    	 serialPortConfig.setFlowControl(FlowControl.getFlowControl(Integer.parseInt(args[11])));
    	 serialPortConfig.setTipoLettura(args[13]);
    	 serialPortConfig.setComando(args[15]);
    	 serialPortConfig.setDelay(Integer.parseInt(args[17]));
    	 serialPortConfig.setPosDec(Integer.parseInt(args[19]));
    	 serialPortConfig.setLungStr(Integer.parseInt(args[21]));
    	  
    	 
    	 System.out.println("Parametri di configurazione : "+serialPortConfig.toString());
    	 
    	 MoxaManager vManager = new MoxaManager();
    	 
    	 if(vManager.init(serialPortConfig)) {
    		 
    		 System.out.println("Inizializzato");
    		 
    		 String debugMode = args[23];
    		 
    		 // Only the exact text "1" turns debug output on; any other value leaves it off.
    		 if(debugMode.equals("1"))
    			 vManager.setDebugMode(true);
    		 
    	 }
    
    }
  
}
