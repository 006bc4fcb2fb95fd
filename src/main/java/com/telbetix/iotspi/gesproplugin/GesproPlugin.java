package com.telbetix.iotspi.gesproplugin;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.telbetix.iotspi.gesproman.GesproManager;
import com.telbetix.iotspi.gesproman.listener.GesproEvent;
import com.telbetix.iotspi.gesproman.listener.GesproListener;
import com.telbetix.iotspi.gesproman.listener.LogReceiverInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Plugin per integrazione con Gespro.
 */
public class GesproPlugin extends SPIIoTConnectorAdapter implements GesproListener, LogReceiverInterface {
	
	/**
	 * Entry point comunicazione IoT-SPI verso Gespro.
	 * Ne viene mantenuto il riferimento per successive interazioni
	 */
	private GesproManager iGesproManager = null;

	/**
	 * Conterrà la mappa nome -> indice dei dati presenti in configurazione
	 */
	private HashMap<String,String> nameToInd = null;
	
	/**
	 * Conterrà la mappa indice -> nome dei dati presenti in configurazione
	 * Utilizzata in rit per ricavare il nome del dato dall'indice
	 */
	private HashMap<String,String> indToName  = null;

	/**
	 * Conterrà tutti i ret (EvtRet) presenti in configurazione
	 * Informazione potenzialmente utilizzabile in rit (al momento non utilizzata)
	 */
	private HashMap<String,String> indToRet  = null;
	
	/**
	 * Conterrà la mappa indice struttura (CODSTR) -> id della sub in configurazione
	 */
	private HashMap<String,String> indToSubId  = null;
	
	/**
	 * Flag che indica se gli eventi andranno inviati al motore SME.UP come entità singole (un evento per dato letto),
	 * oppure come un unico evento che al suo interno presenta tutti i dati letti.
	 * 
	 * Il dato vale vero per default; se Grouped è presente vale vero solo con valore 1
	 */
	private boolean iGrouped    = true;

	/**
	 * Verifica che il manager verso il componente esterno sia stato creato
	 * 
	 * @return Boolean vero se il manager è presente
	 */
	public boolean ping() {
		// True once postInit has created the manager, even if its init failed.
		return iGesproManager != null;
	}

	/**
	 * Chiude il servizio esterno
	 * 
	 * @return Boolean Risposta generica
	 */
	public boolean unplug()
	{
		return iGesproManager.closeServer();
	}

	/**
	 * Interfaccia per permettere ai componenti di stampare il proprio log al common
	 * 
	 * @param aText testo da scrivere nel log
	 */
	public void logForward(String aText) {
		log(1, aText);
	}
	
	/**
	 * In caso il log sia stato predisposto scrive nello specifico canale; stampa sempre anche su console.
	 * 
	 * @param aText testo da logare 
	 */
	public void log(String aText) {
		if(getSez()!=null) {
			getSez().log(aText);
		}
		System.out.println(aText);
	}

	/**
	 * Esegue le necessarie inizializzazioni e avvia il manager
	 * 
	 * @param aSez 			Istanza della sezione
	 * @param aConnectorConf Configurazione (prelevata rispetto alla corrispondente connessione)
	 * @return boolean
	 */
	public boolean postInit(SezInterface aSez,IoTConnectorConf aConnectorConf) {

		boolean vReturnValue =false;

		// creo le mappe di mapping
		nameToInd = new HashMap<String,String>();
		indToName = new HashMap<String,String>();
		indToRet  = new HashMap<String,String>();
		indToSubId = new HashMap<String,String>();

		// recupero il flag "Grouped" (indica se i dati di un evento vengono spediti raggruppati oppure no)
		if( aSez != null ) {
			// When a section is given, only its configuration is read and the connector data is
			// ignored.
			String value = aSez.getConf().getValue("Grouped");
			if( value != null ) {
				iGrouped = "1".equals(value);
			}
		}
		else {
			String groupedAsStr = aConnectorConf.getData("Grouped");
			if( groupedAsStr != null ) {
				iGrouped = "1".equals( groupedAsStr );
			}
		}
		
		// aggiungo le strutture IoT della configurazione (gli eventi scatenati con un indice dovranno utilizzare la relativa subId)
		getSubList().addAll( aConnectorConf.getSubList() );
		
		// creo l'istanza del manager che gestisce l'interazione col componente esterno
		iGesproManager     = new GesproManager();
		
		// interrogo la configurazione per popolare i mapping
		ArrayList<SubInterface> vSubList = aConnectorConf.getSubList();
		for( SubInterface vSub : vSubList ) {
			SubConfInterface vSubConf = vSub.getConf();
			ArrayList<Hashtable<String,String>> subConfTable = vSubConf.getConfTable();
			for( Hashtable<String, String> ele : subConfTable ) {
				String name = ele.get("Name");
				String ind  = ele.get("Ind");
				
				// il record CODSTR contiene l'indice della struttura associata alla sub
				if( "CODSTR".equalsIgnoreCase( name ) ) {
					// CODSTR records are not data fields: their Ind is the structure code that
					// fireGesproEvent looks up to pick the sub id. A later sub with the same code
					// replaces the earlier one.
					indToSubId.put(ind, vSub.getId() );
				}
				else {
					// Later records with the same name or index overwrite earlier ones, so with
					// repeated names the two maps can stop mirroring each other.
					nameToInd.put(name, ind);
					indToName.put(ind,  name);
					
					String retst = ele.get("Ret");
					// Only a non-empty Ret is stored, so an index with an empty Ret has no entry
					// here.
					if( retst.length() != 0 ) {
						indToRet.put(ind, retst);
					}
				}

				log(1, ele.toString() );
			}
		}
			
		// Listeners are registered before init, so events and log lines raised while the manager
		// starts can already reach this plugin.
		iGesproManager.addGesproManagerListener(this);
		iGesproManager.addLogListener(this);
		
		try {
			try {
				// all'init passo l'intera property table
				if( iGesproManager.init( new HashMap<String, String>( aConnectorConf.getPropertyTable() ) ) ) {
					// True only when init reports success; any exception leaves the result false.
					vReturnValue = true;
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {   
			e.printStackTrace();
		}

		return vReturnValue;
	}

	/**
	 * Gestisce le chiamate in anda (via IoT-SPI)
	 * 
	 * @param request
	 * @return risposta che segnala sempre funzione non disponibile
	 */
	public IoTConnectorResponse invoke(IoTConnectorInput request) {

		IoTConnectorResponse response = new IoTConnectorResponse();

		// le chiamate in anda non sono supportate
		response.addData("*ErrorE", "Unvailable function");

		return response;
	}

	/**
	 * Governa l'invio di eventi verso l'IoT-SPI.
	 * Rispetto al modo di gestire gli eventi, il loro "raggruppamento" è modificabile grazie all'impostazione del tag "Grouped".
	 * 
	 * @param aEvt
	 */
	public void fireGesproEvent( GesproEvent aEvt )
	{
		// cerco la subId associata al codice struttura dell'evento
		String vSubId = indToSubId.get( aEvt.getStruttura() );
		
		// An event whose structure code matches no CODSTR record sends nothing and is only logged.
		if( vSubId != null ) {
	
			//
			// il flag "Grouped" indica se occorre raggruppare in una singola entità i dati
			// oppure se ogni coppia nome-valore va comunicata come un singolo evento
			//
			// Gli scenari possibili risultano quindi:
			// - flag Grouped disattivo
			//     - spedisco un evento per nome-valore trovato
			// - flag Grouped attivo
			//     - spedisco un evento per ogni serie di nomi-valori
			//
			LinkedList<HashMap<String, String>> datas = aEvt.getDatas();
			for( HashMap<String, String> data : datas ) {
			
				// scenario raggruppato
				if( this.iGrouped ) {
					
					// One event per data map: a map with three indices gives one event with three
					// entries.
					SPIIoTEvent vGroupedEvt = new SPIIoTEvent( vSubId );
					
					// per ogni indice aggiungo all'evento il dato con il nome associato
					for( String ind : data.keySet() ) {
						
						// An index missing from the configuration gives a null name here.
						String var   = this.indToName.get( ind );
						String value = data.get( ind );
						
						vGroupedEvt.setData(var, value);
					}
					
					fireEventToTelbetix(vGroupedEvt);
				}
				
				// scenario multieventi
				else {
					
					for( String ind : data.keySet() ) {
						
						// A fresh event per pair, so a map with three indices gives three events
						// of one entry each.
						SPIIoTEvent vSingleEvt = new SPIIoTEvent( vSubId );
						
						String var   = this.indToName.get( ind );
						String value = data.get( ind );
						
						vSingleEvt.setData( var, value );
						
						fireEventToTelbetix( vSingleEvt );
					}
				}
			}
		}
		else {
			log(1, "Errore: evento Gespro con codice struttura sconosciuta: " + aEvt.getStruttura());
		}
	}

}
