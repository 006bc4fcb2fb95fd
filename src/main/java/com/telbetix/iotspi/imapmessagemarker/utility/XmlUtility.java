package com.telbetix.iotspi.imapmessagemarker.utility;

import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.TelbetixTable;
import it.zenviro.transformer.table.TelbetixTableToXML;
import it.zenviro.transformer.table.XMLToTelbetixTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
* Class for XML utility
*    
*/
public class XmlUtility {
	
	/**
	 * %s placeholders are filled with String.format. The argument is inserted without XML escaping
	 * inside the CDATA section; getXmlFromText and getXmlFromContent split any "]]>" it holds
	 * across two CDATA sections.
	 */
	private static String XML_TEXT_TEMPLATE = "<UiTelbetix><Service Funzione=\"F(INT;JA_EML;GET.MCTX) 2(;;)\" Servizio=\"JA_EML\"/><Contenuto><![CDATA[<Text>%s</Text>]]></Contenuto></UiTelbetix>";
	private static String XML_CONTENT_TEMPLATE = "<UiTelbetix><Service Funzione=\"F(INT;JA_EML;GET.MCNT) 2(;;)\" Servizio=\"JA_EML\"/><Contenuto><![CDATA[<html>%s</html>]]></Contenuto></UiTelbetix>";
	private static String XML_PROPS_TEMPLATE = "<UiTelbetix Testo=\"Lista Attributi messaggio\"><Service Titolo1=\"Lista Attributi messaggio\" Titolo2=\"Lista Attributi messaggio\" Funzione=\"F(INT;JA_EML;VIS.MATR) 2(;;%s)\" Servizio=\"\" TSep=\".\" DSep=\",\"/><Griglia><Colonna Cod=\"ATTRC\" Txt=\"Categoria\" Tip=\"Categoria\" Lun=\"100\" IO=\"O\" Ogg=\"\" Dpy=\"\" Fill=\"\" Align=\"\" Cmp=\"\" Ext=\"\"/><Colonna Cod=\"ATTRT\" Txt=\"Tipo\" Tip=\"Tipo\" Lun=\"100\" IO=\"O\" Ogg=\"OG\" Dpy=\"\" Fill=\"\" Align=\"\" Cmp=\"\" Ext=\"\"/><Colonna Cod=\"ATTRN\" Txt=\"Nome\" Tip=\"Nome\" Lun=\"100\" IO=\"O\" Ogg=\"\" Dpy=\"\" Fill=\"\" Align=\"\" Cmp=\"\" Ext=\"\"/><Colonna Cod=\"ATTRV\" Txt=\"Valore\" Tip=\"Valore\" Lun=\"100\" IO=\"O\" Ogg=\"[ATTRT]\" Dpy=\"\" Fill=\"\" Align=\"\" Cmp=\"\" Ext=\"\"/></Griglia><Righe/></UiTelbetix>";
	/**
	 * This template has two %s placeholders.
	 */
	private static String XML_ATTACHMENTS_TEMPLATE = "<UiTelbetix Testo=\"Estrazione allegati\"><Service Titolo1=\"Messaggio IMAP\" Titolo2=\"Lista attachments\" Funzione=\"F(INT;JA_EML;ATC.EXT) 2(;;%s) 4(;;%s)\" Servizio=\"\" TSep=\".\" DSep=\",\"/><Griglia><Colonna Cod=\"Name\" Txt=\"Name\" Tip=\"Name\" Lun=\"30\" IO=\"O\" Ogg=\"\" Dpy=\"\" Fill=\"\" Aut=\"\" Align=\"\" Cmp=\"\" Ext=\"\"/><Colonna Cod=\"Path\" Txt=\"Path\" Tip=\"Path\" Lun=\"256\" IO=\"O\" Ogg=\"J1PATHFILE\" Dpy=\"\" Fill=\"\" Aut=\"\" Align=\"\" Cmp=\"\" Ext=\"\"/></Griglia><Righe/></UiTelbetix>";
	
	// character which need to be escaped
	public static final String ESCAPE_CHARS = "<>&\"\'";
		
	// appropriate HTML string
	public static final List<String> ESCAPE_STRINGS = Collections.unmodifiableList (
		Arrays.asList ( 
			"&lt;",
			"&gt;",
			"&amp;",
			"&quot;",
			"&apos;"
			)
		);

	private static String UNICODE_LOW = " ";
	private static String UNICODE_HIGH = "\u007F";
	
	private static final Charset utf8charset = Charset.forName("UTF-8");
	private static final Charset iso88591charset = Charset.forName("ISO-8859-1");
		
	/**
	 * Create an XML from a HashMap
	 * 
	 * @param aMap HashMap with values
	 *  
	 * @return Xml
	 */
	public static String getXmlFromAttachmentsTable(HashMap<String, File> aMap)
	{
		// Builds the attachments table from the empty template: one row per map entry, with Name
		// set to the key and Path set to the file's absolute path. Rows follow HashMap iteration
		// order.
		String vRet = "";
		
		TelbetixTable telbetixTable = null;

		XMLEventReader eventReader = createXMLEventReader(String.format(XML_ATTACHMENTS_TEMPLATE, "", ""));
		 
		if (eventReader != null)
		{
			try{
				telbetixTable = XMLToTelbetixTable.toTelbetixTable(eventReader);
				
				// A null map yields the table with its columns and no rows.
				if(aMap != null){
					//Ciclo le chiavi
					Iterator<String> vKeyIter = aMap.keySet().iterator();
					
					//Ciclo iteratore
					while (vKeyIter.hasNext()) {
						//Estraggo chiave
						String vKey = vKeyIter.next();
						//Estraggo il valore in corrispondenza della chiave
						File vValue = aMap.get(vKey);
						
						//Aggiungo riga vuota
						Map<String, TelbetixObject> vRow =  telbetixTable.addEmptyRow();
						
						//Aggiungo il nome
						TelbetixObject vNameObj = new TelbetixObject("","", vKey);
						vRow.put("Name", vNameObj);
						//Aggiungo il path
						TelbetixObject vPathObj = new TelbetixObject("J1","PATHFILE", toISO8859_1(vValue.getAbsolutePath()));
						vRow.put("Path", vPathObj);
					}
				}
			}
			catch(XMLStreamException e){e.printStackTrace();}
		}
		
		vRet = TelbetixTableToXML.transform(telbetixTable);
		
		
		return vRet;
	}

	/**
	 * Create an XML from a Hashtable
	 * 
	 * @param aMap Hashtable with values
	 *  
	 * @return Xml
	 */
	public static String getXmlFromPropertiesTable(Hashtable<String, String> aMap)
	{
		// Each map value is one pipe-separated row: category|type|name|value. For example,
		// "Header|TX|Subject|Hi" sets ATTRC=Header, ATTRT=TX, ATTRN=Subject and ATTRV=Hi. Row
		// order follows Hashtable iteration order.
		String vRet = "";
		
		TelbetixTable telbetixTable = null;

		// The template has one %s. String.format ignores the extra argument.
		XMLEventReader eventReader = createXMLEventReader(String.format(XML_PROPS_TEMPLATE, "", ""));
		 
		if (eventReader != null)
		{
			try{
				telbetixTable = XMLToTelbetixTable.toTelbetixTable(eventReader);
				
				if(aMap != null){
					//Ciclo le chiavi
					Iterator<String> vKeyIter = aMap.keySet().iterator();
					
					//Ciclo iteratore
					while (vKeyIter.hasNext()) {
						//Estraggo chiave
						String vKey = vKeyIter.next();
						//Estraggo il valore in corrispondenza della chiave
						String vValuesRow = aMap.get(vKey);
						
						//Estraggo i valori
						String[] vValuesArr = vValuesRow.split(Pattern.quote("|"));
						
						//Aggiungo riga vuota
						Map<String, TelbetixObject> vRow =  telbetixTable.addEmptyRow();
						
						//Ciclo alle colonne
						for (int vI = 0; vI < vValuesArr.length; vI++) {
							//Estraggo la stringa
							String vString = vValuesArr[vI];
							
							//Inserisco secondo indice di colonna
							switch (vI) {
							// Fields are assigned by position. split drops trailing empty fields,
							// so "a|b||" fills only ATTRC and ATTRT and leaves the other columns
							// unset.
							case 0:
								//Categoria
								TelbetixObject vCatObj = new TelbetixObject("","", vString);
								vRow.put("ATTRC", vCatObj);
								break;
								
							case 1:
								//Tipo
								TelbetixObject vTipObj = new TelbetixObject("OG","", vString);
								// The type column alone is stored with object type "OG".
								vRow.put("ATTRT", vTipObj);
								break;

							case 2:
								//Nome
								TelbetixObject vNameObj = new TelbetixObject("","", vString);
								vRow.put("ATTRN", vNameObj);
								break;
								
							case 3:
								//Valore
								TelbetixObject vValObj = new TelbetixObject("","", vString);
								vRow.put("ATTRV", vValObj);
								break;
							// Fields after the fourth are ignored.
							default:
								break;
							}							
						}
					}
				}
			}
			catch(XMLStreamException e){e.printStackTrace();}
		}
		
		vRet = TelbetixTableToXML.transform(telbetixTable);
		
		
		return vRet;
	}

	/**
	 * Create an XML from a text
	 * 
	 * @param aText Text
	 *  
	 * @return Xml
	 */
	public static String getXmlFromText(String aText)
	{
		return String.format(XML_TEXT_TEMPLATE, String.valueOf(aText).replace("]]>", "]]]]><![CDATA[>"));
	}

	/**
	 * Create an XML from an HTML content
	 * 
	 * @param aContent HTML content
	 *  
	 * @return Xml
	 */
	public static String getXmlFromContent(String aContent)
	{
		return String.format(XML_CONTENT_TEMPLATE, String.valueOf(aContent).replace("]]>", "]]]]><![CDATA[>"));
	}
	
	/**
	 * Create an XMLEventReader
	 * 
	 * @param xml
	 * @return XMLEventReader
	 */
	private static XMLEventReader createXMLEventReader(String xml) {
		// Returns null if encoding or reader creation fails. Callers skip parsing in that case.
		XMLEventReader eventReader = null;
		try 
		{
			// The bytes are UTF-8 to match the default encoding of an XML document without an
			// encoding declaration.
			byte[] byteArray = xml.getBytes("UTF-8");
			
			ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArray);
			
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			
			eventReader = inputFactory.createXMLEventReader(inputStream);
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} 
		catch (XMLStreamException e) 
		{
			e.printStackTrace();
		}
		
		return eventReader;
		
	}

	
	/**
	 * Transform a String value from UTF-8 to ISO-8859-1 charset
	 * 
	 * @param text String to transform
	 *  
	 * @return A String in ISO-8859-1 format
	 */
	public static String toISO8859_1(String text) {
	    // The UTF-8 round trip keeps the characters. Encoding to ISO-8859-1 then replaces
	    // characters outside Latin-1 with '?', e.g. "è" is kept and "€" becomes "?".
	    try {

	        ByteBuffer inputBuffer = ByteBuffer.wrap(text.getBytes(utf8charset));

	        // decode UTF-8
	        CharBuffer data = utf8charset.decode(inputBuffer);

	        // encode ISO-8859-1
	        ByteBuffer outputBuffer = iso88591charset.encode(data);
	        byte[] outputData = outputBuffer.array();

	        return new String(outputData, iso88591charset);
	    } catch (Exception e) {
	        // Any failure, including a null text, is rethrown as IllegalStateException.
	        throw new IllegalStateException(e);
	    }
	}
	
}
