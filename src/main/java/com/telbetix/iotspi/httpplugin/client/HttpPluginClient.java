/*
 * Sends one HTTP DELETE, GET, POST or PUT request with Apache Commons HttpClient 3 and returns its
 * status and body. Every verb method passes its arguments to one of two full call overloads. The
 * String[] family returns {status as text, body as UTF-8 text}. The HttpPluginResponse family
 * returns the status together with the parts produced by HTTPResponseManagement.process. Each call
 * builds a fresh HttpClient, sets username/password credentials and preemptive mode from
 * restAuthMethod, builds the request entity, applies headers and per-method timeouts, executes,
 * then releases and closes the connection.
 */
package com.telbetix.iotspi.httpplugin.client;

import com.telbetix.iotspi.httpplugin.utility.HTTPResponseManagement;
import com.telbetix.iotspi.httpplugin.utility.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.apache.http.entity.ContentType;

public class HttpPluginClient {
	
	/**
	 * The four verbs the client can send; each constant's name string is what toString returns and
	 * what the comparisons below match against.
	 */
	public static enum Method
	{
		DELETE("DELETE"), 
		GET("GET"),
		POST("POST"),
		PUT("PUT");
		
		String iMethodName=null;
		
		private Method(String aMethodName)
		{
			iMethodName=aMethodName;
		}
		
		public String toString()
		{
			return iMethodName;
		}
		
		/**
		 * Overloads equals(Object) rather than overriding it: with a Method argument it compares
		 * verb names ignoring case and gives false for null, and the dispatch in call relies on
		 * this overload, as in Method.GET.equals(aHttpMode).
		 */
		public boolean equals(Method aMethod)
		{
			return aMethod!=null && aMethod.toString().equalsIgnoreCase(this.toString());
		}
		
		/**
		 * Reports whether the text names one of the four verbs, ignoring case, so "post" and
		 * "POST" both give true. Null or any other text gives false, because
		 * equalsIgnoreCase(null) is false. The matching constant is found, but only whether it is
		 * non-null is returned.
		 */
		public static Boolean existMethod(String aMethodName)
		{
			Method vRet=null;
			
			if(DELETE.toString().equalsIgnoreCase(aMethodName))
			{
				vRet=DELETE;
			}
			else if(GET.toString().equalsIgnoreCase(aMethodName))
			{
				vRet=GET;
			}
			else if(POST.toString().equalsIgnoreCase(aMethodName))
			{
				vRet=POST;
			}
			else if(PUT.toString().equalsIgnoreCase(aMethodName))
			{
				vRet=PUT;
			}
			
			return vRet!=null;
		}
	}
    
    /**
     * Endpoint recorded by init; the request methods take their target from their own aUrl
     * argument.
     */
    String iEndpoint=null;

    public HttpPluginClient() 
    {
    }
    
    /**
     * Stores the endpoint and reports whether it is usable: null, "" or whitespace-only text such
     * as "  " gives false, anything else gives true. The value is stored even when false is
     * returned.
     */
    public boolean init(String aEndpoint) 
    {
    	iEndpoint=aEndpoint;
    	
    	return iEndpoint!=null && !"".equalsIgnoreCase(iEndpoint.trim());
    }
    
    /**
     * Maps an internal error key to a readable message that the call methods embed in the
     * exceptions they throw.
     */
    private static String getErrorDescription(String errorCode) {
        if (errorCode != "") {
            switch (errorCode) {
                case "unknown_http_method":
                    return "Metodo http sconosciuto!";
                case "parameters_not_defined":
                    return "Parametri richiesti non definiti!";
                case "parameters_not_defined_or_incorrected":
                    return "Parametri richiesti non definiti o errati!";
                case "error_code_not_defined":
                    return "Codice errore non definito!";
                case "error_code_not_found":
                    return "Codice errore non trovato!";
                case "error_rest_client_configuration":
                    return "Si \ufffd verificato un errore durante la configurazione del client REST!";
                case "error_rest_json_structure_print":
                    return "Si \ufffd verificato un errore durante la visualizzazione della struttura JSON!";
                case "status_rest_code_400":
                    return "Si \ufffd verificato un errore durante la chiamata alla procedura REST!"+"\n\n"+
                    		"Possibili cause:"+"\n"+
                    		"- Input;"+"\n"+
                    		"- Richiesta non effettuata correttamente.";
                case "status_rest_code_401":
                    return "Si \ufffd verificato un errore durante la chiamata alla procedura REST!"+"\n\n"+
                    		"Possibili cause:"+"\n"+
                    		"- Errore di autenticazione.";
                case "status_rest_code_403":
                    return "Si \ufffd verificato un errore durante la chiamata alla procedura REST!"+"\n\n"+
                    		"Possibili cause:"+"\n"+
                    		"- Il prodotto non \ufffd attivato;"+"\n"+
                    		"- E' stato raggiunto il numero massimo di richieste.";
                case "status_rest_code_404":
                    return "Si \ufffd verificato un errore durante la chiamata alla procedura REST!"+"\n\n"+
                    		"Possibili cause:"+"\n"+
                    		"- Indirizzo Endpoint non corretto;"+"\n"+
                    		"- Path non corretta;"+"\n"+
                    		"- Risultato del job asincrono non ancora disponibile.";
                case "status_rest_code_503":
                    return "Si \ufffd verificato un errore durante la chiamata alla procedura REST!"+"\n\n"+
                    		"- Servizio attualmente non disponibile.";
                case "status_rest_code_OVER_QUERY_LIMIT":
                    return "Si \ufffd verificato un errore durante la chiamata alla procedura REST!"+"\n\n"+
                    		"- E' stato superato il limite delle richieste disponibili, riprova più tardi.";
                case "status_rest_get_latlng":
                    return "Si \ufffd verificato un errore durante la chiamata alla procedura REST!"+"\n\n"+
                    		"- Latitudine e longitudine non disponibili.";
                // Unknown key: prints a notice prefixed with this method's name, found through an
                // anonymous class's enclosing method, and returns "" so callers still get a string
                // to concatenate.
                default:
                    System.out.println(new Object() {}.getClass().getEnclosingMethod().getName()+": "+getErrorDescription("error_code_not_found"));
                    return "";
            }
        } else {
            System.out.println(new Object() {}.getClass().getEnclosingMethod().getName()+": "+getErrorDescription("error_code_not_defined"));
            return "";
        }
    }

    public String[] delete(
    		String restAuthMethod
    		,String restUsername
    		,String restPassword
    		,String aUrl
    		) throws SecurityException, Exception {
        // Request without a body; the null body and file make the shared call skip entity
        // building.
        return call(Method.DELETE,restAuthMethod,restUsername,restPassword,aUrl,null,null);
    }

    /**
     * Timeouts and headers come from the defaults of the seven-argument call.
     */
    public String[] get(
    		String restAuthMethod
    		,String restUsername
    		,String restPassword
    		,String aUrl
    		) throws SecurityException, Exception {
        return call(Method.GET,restAuthMethod,restUsername,restPassword,aUrl,null,null);
    }

    public String[] post(
    		String restAuthMethod
    		,String restUsername
    		,String restPassword
    		,String aUrl
    		,String aPostRequestBody
    		,File aPostRequestFile
    		) throws SecurityException, Exception {
        return call(Method.POST,restAuthMethod,restUsername,restPassword,aUrl,aPostRequestBody,aPostRequestFile);
    }
    
    /**
     * Sends PUT, where a usable file takes the place of the body rather than joining it.
     */
    public String[] put(
    		String restAuthMethod
    		,String restUsername
    		,String restPassword
    		,String aUrl
        	,String aPostRequestBody
        	,File aPostRequestFile
    		) throws SecurityException, Exception {
        return call(Method.PUT,restAuthMethod,restUsername,restPassword,aUrl,aPostRequestBody,aPostRequestFile);
    }

    /**
     * Sends POST, not PUT, so an update follows the same part and entity rules as post.
     */
    public String[] update(
    		String restAuthMethod
    		,String restUsername
    		,String restPassword
    		,String aUrl
    		,String aPostRequestBody
    		,File aPostRequestFile
    		) throws SecurityException, Exception 
    {
        return call(Method.POST,restAuthMethod,restUsername,restPassword,aUrl,aPostRequestBody,aPostRequestFile);
    }    
    
    public String[] call(
    		Method aHttpMode
    		,String restAuthMethod
    		, String restUsername
    		, String restPassword
    		, String aUrl
    		,String aPostRequestBody
    		,File aPostRequestFile
    		) throws SecurityException, Exception {
        // Default timeouts of 30 seconds for both socket and connection, and no extra headers.
        return call(aHttpMode,restAuthMethod,restUsername,restPassword,aUrl,aPostRequestBody,aPostRequestFile,30,30,new HashMap<String, String>());
    }
    
    public String[] call(
    		Method aHttpMode
    		, String restAuthMethod
    		, String restUsername
    		, String restPassword
    		, String aUrl
    		,String aPostRequestBody
    		,File aPostRequestFile
    		,int aSocketTimeout // seconds
    		,int aConnectionTimeout // seconds
    		) throws SecurityException, Exception {
        // Caller-chosen timeouts and no extra headers; a value of 0 leaves that timeout unset.
        return call(aHttpMode,restAuthMethod,restUsername,restPassword,aUrl,aPostRequestBody,aPostRequestFile,aSocketTimeout,aConnectionTimeout,new HashMap<String, String>());
    }
    
    /**
     * Builds and sends one request and returns {status code as text, body text}. Throws when auth
     * is requested without a username, when building the request fails, or when aHttpMode matches
     * none of the four verbs.
     */
    public String[] call(
    		Method aHttpMode
    		,String restAuthMethod
    		,String restUsername
    		,String restPassword
    		,String aUrl
    		,String aPostRequestBody
    		,File aPostRequestFile
    		,int aSocketTimeout // seconds
    		,int aConnectionTimeout // seconds
    		,HashMap<String, String> aHeaderMap
    		) throws SecurityException, Exception 
    {
        final String restEndPoint=Utilities.encodeURL(aUrl);
        String[] vRet=null;
        // A username counts only when it is non-null and not blank after trimming.
        boolean vIsValidUsername= restUsername!=null && !"".equalsIgnoreCase(restUsername.trim());
        
        // An absent password is sent as empty text alongside the username.
        if(restPassword==null) restPassword="";
        
        // Auth is off for "none" in any case, "" or null. Null is tested last, but both
        // equalsIgnoreCase calls return false for null, so a null value still reaches the final
        // test.
        boolean vIsAuthModeDisabled= "none".equalsIgnoreCase(restAuthMethod) || "".equalsIgnoreCase(restAuthMethod) || restAuthMethod==null;

        // Any other auth value, including "non-prempitive" or an unrecognised word, demands a
        // username. For example, restAuthMethod "basic" with username "  " throws here before any
        // client is built.
        if (!vIsValidUsername && !vIsAuthModeDisabled) 
        {
            throw new Exception(new Object() {}.getClass().getEnclosingMethod().getName()+ ": " + getErrorDescription("parameters_not_defined_or_incorrected") + ": " +restEndPoint+" - restAuthMethod= "+restAuthMethod+" - restAuthUser= "+restUsername);
        }
        
        final HttpMethod vHttpMethod;

        // A new client for each call, so credentials and connection state do not carry over
        // between requests.
        HttpClient client = new HttpClient();
        
        try {
        	// Preemptive authentication unless "non-prempitive" or "none" is requested
        	if("non-prempitive".equalsIgnoreCase(restAuthMethod))
        	{
        		client.getParams().setAuthenticationPreemptive(false);
        	}
        	else if(!"none".equalsIgnoreCase(restAuthMethod))
        	{
        		client.getParams().setAuthenticationPreemptive(true);
        	}
        	
        	// The credentials apply to any host, port and realm the request meets.
        	if(!vIsAuthModeDisabled)
        	{
				Credentials defaultcreds = new UsernamePasswordCredentials(restUsername, restPassword);
	            client.getState().setCredentials(AuthScope.ANY, defaultcreds);
        	}

            if (Method.GET.equals(aHttpMode)) 
            {
                vHttpMethod = new GetMethod(restEndPoint);
            } 
            else if (Method.POST.equals(aHttpMode)) 
            {
            	PostMethod post = new PostMethod(restEndPoint);

                // Collects up to two parts: the body as a string part named "input" and the file
                // as a file part named after the file. The number of parts decides the entity
                // type.
                ArrayList<Part> vPartList=new ArrayList<Part>();
            	
            	if(aPostRequestBody!=null)
            	{
            		vPartList.add(new StringPart("input",aPostRequestBody));
            		
            		System.out.println(aPostRequestBody);
            	}
            	
                // A file is used only if it exists and is not a directory; otherwise it is ignored
                // without error.
                if(aPostRequestFile!=null && aPostRequestFile.exists() && !aPostRequestFile.isDirectory())
            	{
                	vPartList.add(new FilePart(aPostRequestFile.getName(),aPostRequestFile));
            	}
            	
                RequestEntity vEntity=null;
                
            	// Both parts present: sent as multipart. For example, body "a=1" plus report.csv
            	// become two parts named "input" and "report.csv".
            	if(vPartList.size()>1)
            	{
                	vEntity = new MultipartRequestEntity(vPartList.toArray(new Part[vPartList.size()]), post.getParams());
            	}
            	else if(vPartList.size()==1)
            	{
            		// Only the file: its bytes become the whole body, with a content type guessed
            		// from its first bytes.
            		if(vPartList.get(0) instanceof FilePart)
            		{
                		// The buffered wrapper gives the mark/reset support that
                		// guessContentTypeFromStream needs in order to peek. The guess is null
                		// when the bytes are not recognised. This stream serves only the guess;
                		// the entity reads the file on its own.
                		InputStream vS = new BufferedInputStream(new FileInputStream(aPostRequestFile));
                        String vContentType = URLConnection.guessContentTypeFromStream(vS);

                		vEntity=new FileRequestEntity(aPostRequestFile, vContentType);
                        
                        vS.close();
            		}
            		else if(vPartList.get(0) instanceof StringPart)
            		{
            			// Only the body: sent as form-urlencoded UTF-8 text, with the text passed
            			// as given and not encoded here.
            			vEntity=new StringRequestEntity(aPostRequestBody, ContentType.APPLICATION_FORM_URLENCODED.toString(), Consts.UTF_8.name());
            		}
            	}
            	
            	// With neither a body nor a usable file, the POST carries no entity.
            	if(vEntity!=null) post.setRequestEntity(vEntity);
				
				vHttpMethod=post;
				
            } 
            else if (Method.PUT.equals(aHttpMode)) 
            {
            	PutMethod put = new PutMethod(restEndPoint);
            	
            	if(aPostRequestBody!=null)
            	{
					// A PUT body goes as plain UTF-8 text, not form-encoded as a single-part POST
					// body is.
					put.setRequestEntity(new StringRequestEntity(aPostRequestBody, ContentType.TEXT_PLAIN.toString(), Consts.UTF_8.name()));
            	}

                // A usable file replaces any body set just above, since setRequestEntity keeps
                // only the last entity; when both are given, only the file is sent.
                if(aPostRequestFile!=null && aPostRequestFile.exists() && !aPostRequestFile.isDirectory())
            	{
                	InputStream vS = new BufferedInputStream(new FileInputStream(aPostRequestFile));
                	put.setRequestEntity(new FileRequestEntity(aPostRequestFile, URLConnection.guessContentTypeFromStream(vS)));
                	vS.close();
            	}

				vHttpMethod=put;

            } 
            else if (Method.DELETE.equals(aHttpMode)) 
            {
            	vHttpMethod=new DeleteMethod(restEndPoint);
            } 
            else
            {
            	// A null or unrecognised mode leaves no method, and the check after the try turns
            	// this into the unknown-method exception.
            	vHttpMethod=null;
            }
        }
        catch(Exception e)
        {
            // The stack trace is printed here because the rethrown exception carries only the
            // message, prefixed with "call: ", and not the cause.
            e.printStackTrace();
            throw new Exception(new Object() {}.getClass().getEnclosingMethod().getName()+": "+ e.getMessage());
        }
            
        if(vHttpMethod!=null)
        {
            // Each header is set with setRequestHeader, which replaces any earlier header of the
            // same name, so one value per name is sent.
            if(aHeaderMap!=null && aHeaderMap.size()>0)
            {
            	Iterator<Map.Entry<String, String>> vEntryIter=aHeaderMap.entrySet().iterator();
            	
            	while(vEntryIter.hasNext())
            	{
            		Map.Entry<String, String> vEntry=vEntryIter.next();
            		String vName=vEntry.getKey();
            		String vValue=vEntry.getValue();
            		
            		vHttpMethod.setRequestHeader(vName, vValue);
            	}
            }
            
            // Timeouts arrive in seconds and are stored in milliseconds, so 30 becomes 30000. A
            // value of zero or below leaves that parameter unset, and this params object is
            // installed even when both are unset.
            HttpMethodParams vParams = new HttpMethodParams();
            
            if(aSocketTimeout>0)
            {
            	vParams.setIntParameter("http.socket.timeout", aSocketTimeout*1000); // Millisecond
            }
            if(aConnectionTimeout>0)	
            {
            	vParams.setIntParameter("http.connection.timeout", aConnectionTimeout*1000); // Millisecond
            }
            
            vHttpMethod.setParams(vParams);
            
            System.out.println("http.socket.timeout: "+vHttpMethod.getParams().getParameter("http.socket.timeout"));
            System.out.println("http.connection.timeout: "+vHttpMethod.getParams().getParameter("http.connection.timeout"));
            
			// Network and protocol errors from sending propagate as they are, not wrapped like the
			// building errors above.
			int statusCode = client.executeMethod(vHttpMethod);
			// The body is read as UTF-8 whatever charset the server declares; no body (a 204)
			// reads as "". The connection is then released and closed.
			InputStream vBody = vHttpMethod.getResponseBodyAsStream();
			String vResponse = vBody != null ? IOUtils.toString(vBody, "UTF-8") : "";
			vHttpMethod.releaseConnection();
			// A zero idle time closes the connection that was just released, since this client is
			// not used again.
			client.getHttpConnectionManager().closeIdleConnections(0);

            // For example, a 404 with body "Not found" returns {"404", "Not found"}: error
            // statuses are returned, not thrown.
            if(statusCode>=0)
            {
            	vRet=new String[]{Integer.toString(statusCode),vResponse};
            }
            else
            {
            	throw new Exception(new Object() {}.getClass().getEnclosingMethod().getName()+": "+ statusCode +": "+vResponse);
            }
        }
        else
        {
        	// The message ends with the requested verb on a new line.
        	throw new Exception(new Object() {}.getClass().getEnclosingMethod().getName()+": "+ getErrorDescription("unknown_http_method").concat("\r\n").concat(aHttpMode.toString()));
        }
            
        return vRet;
    }

    /**
     * These overloads return an HttpPluginResponse and pass aNewResponseMode through to the full
     * call.
     */
    public HttpPluginResponse delete(
    		String restAuthMethod
    		,String restUsername
    		,String restPassword
    		,String aUrl
    		,boolean aNewResponseMode
    		) throws SecurityException, Exception 
    {
        return call(Method.DELETE,restAuthMethod,restUsername,restPassword,aUrl,null,null,aNewResponseMode);
    }

    public HttpPluginResponse get(
    		String restAuthMethod
    		,String restUsername
    		,String restPassword
    		,String aUrl
    		,boolean aNewResponseMode
    		) throws SecurityException, Exception 
    {
        return call(Method.GET,restAuthMethod,restUsername,restPassword,aUrl,null,null,aNewResponseMode);
    }

    public HttpPluginResponse post(
    		String restAuthMethod
    		,String restUsername
    		,String restPassword
    		,String aUrl
    		,String aPostRequestBody
    		,File aPostRequestFile
    		,boolean aNewResponseMode
    		) throws SecurityException, Exception 
    {
        return call(Method.POST,restAuthMethod,restUsername,restPassword,aUrl,aPostRequestBody,aPostRequestFile,aNewResponseMode);
    }
    
    public HttpPluginResponse put(
    		String restAuthMethod
    		,String restUsername
    		,String restPassword
    		,String aUrl
        	,String aPostRequestBody
        	,File aPostRequestFile
        	,boolean aNewResponseMode
    		) throws SecurityException, Exception 
    {
        return call(Method.PUT,restAuthMethod,restUsername,restPassword,aUrl,aPostRequestBody,aPostRequestFile,aNewResponseMode);
    }

    public HttpPluginResponse update(
    		String restAuthMethod
    		,String restUsername
    		,String restPassword
    		,String aUrl
    		,String aPostRequestBody
    		,File aPostRequestFile
    		,boolean aNewResponseMode
    		) throws SecurityException, Exception 
    {
        // Like the update above, this sends POST.
        return call(Method.POST,restAuthMethod,restUsername,restPassword,aUrl,aPostRequestBody,aPostRequestFile,aNewResponseMode);
    }    
    
    public HttpPluginResponse call(
    		Method aHttpMode
    		, String restAuthMethod
    		, String restUsername
    		, String restPassword
    		, String aUrl
    		,String aPostRequestBody
    		,File aPostRequestFile
    		,boolean aNewResponseMode
    		) throws SecurityException, Exception 
    {
        // Zero timeouts mean no timeout parameters are set, so the client's own defaults apply,
        // unlike the 30-second defaults of the String[] family.
        return call(aHttpMode,restAuthMethod,restUsername,restPassword,aUrl,aPostRequestBody,aPostRequestFile,0,0,new HashMap<String, String>(),aNewResponseMode);
    }
    
    public HttpPluginResponse call(
    		Method aHttpMode
    		, String restAuthMethod
    		, String restUsername
    		, String restPassword
    		, String aUrl
    		,String aPostRequestBody
    		,File aPostRequestFile
    		,HashMap<String, String> aHeaderMap
    		,boolean aNewResponseMode
    		) throws SecurityException, Exception 
    {
        // As above, with zero timeouts, but with the caller's headers.
        return call(aHttpMode,restAuthMethod,restUsername,restPassword,aUrl,aPostRequestBody,aPostRequestFile,0,0,aHeaderMap,aNewResponseMode);
    }

    /**
     * Builds the request the same way as the String[] call. It differs in two ways: timeout params
     * are installed only when one is positive, and the response is handed to
     * HTTPResponseManagement.process, whose string parts are stored with the status in the
     * returned object.
     */
    public HttpPluginResponse call(
    		Method aHttpMode
    		,String restAuthMethod
    		,String restUsername
    		,String restPassword
    		,String aUrl
    		,String aPostRequestBody
    		,File aPostRequestFile
    		,int aSocketTimeout // seconds
    		,int aConnectionTimeout // seconds
    		,HashMap<String, String> aHeaderMap
    		,boolean aNewResponseMode
    		) throws SecurityException, Exception 
    {
        final String restEndPoint=Utilities.encodeURL(aUrl);
        // Created before validation and filled only after a non-negative status.
        HttpPluginResponse vRet=new HttpPluginResponse();
        boolean vIsValidUsername= restUsername!=null && !"".equalsIgnoreCase(restUsername.trim());
        
        if(restPassword==null) restPassword="";
        
        boolean vIsAuthModeDisabled= "none".equalsIgnoreCase(restAuthMethod) || "".equalsIgnoreCase(restAuthMethod) || restAuthMethod==null;

        if (!vIsValidUsername && !vIsAuthModeDisabled) 
        {
            throw new Exception(new Object() {}.getClass().getEnclosingMethod().getName()+ ": " + getErrorDescription("parameters_not_defined_or_incorrected") + ": " +restEndPoint+" - restAuthMethod= "+restAuthMethod+" - restAuthUser= "+restUsername);
        }
        
        final HttpMethod vHttpMethod;

        HttpClient client = new HttpClient();
        
        try {
        	// Preemptive authentication unless "non-prempitive" or "none" is requested
        	if("non-prempitive".equalsIgnoreCase(restAuthMethod))
        	{
        		client.getParams().setAuthenticationPreemptive(false);
        	}
        	else if(!"none".equalsIgnoreCase(restAuthMethod))
        	{
        		client.getParams().setAuthenticationPreemptive(true);
        	}
        	
        	if(!vIsAuthModeDisabled)
        	{
				Credentials defaultcreds = new UsernamePasswordCredentials(restUsername, restPassword);
	            client.getState().setCredentials(AuthScope.ANY, defaultcreds);
        	}

            if (Method.GET.equals(aHttpMode)) 
            {
                vHttpMethod = new GetMethod(restEndPoint);
            } 
            else if (Method.POST.equals(aHttpMode)) 
            {
            	PostMethod post = new PostMethod(restEndPoint);

                ArrayList<Part> vPartList=new ArrayList<Part>();
            	
            	if(aPostRequestBody!=null)
            	{
            		vPartList.add(new StringPart("input",aPostRequestBody));
            		
            		System.out.println(aPostRequestBody);
            	}
            	
                if(aPostRequestFile!=null && aPostRequestFile.exists() && !aPostRequestFile.isDirectory())
            	{
                	vPartList.add(new FilePart(aPostRequestFile.getName(),aPostRequestFile));
            	}
            	
                RequestEntity vEntity=null;
                
            	if(vPartList.size()>1)
            	{
                	vEntity = new MultipartRequestEntity(vPartList.toArray(new Part[vPartList.size()]), post.getParams());
            	}
            	else if(vPartList.size()==1)
            	{
            		if(vPartList.get(0) instanceof FilePart)
            		{
                		InputStream vS = new BufferedInputStream(new FileInputStream(aPostRequestFile));
                        String vContentType = URLConnection.guessContentTypeFromStream(vS);

                		vEntity=new FileRequestEntity(aPostRequestFile, vContentType);
                        
                        vS.close();
            		}
            		else if(vPartList.get(0) instanceof StringPart)
            		{
            			vEntity=new StringRequestEntity(aPostRequestBody, ContentType.APPLICATION_FORM_URLENCODED.toString(), Consts.UTF_8.name());
            		}
            	}
            	
            	if(vEntity!=null) post.setRequestEntity(vEntity);
				
				vHttpMethod=post;
				
            } 
            else if (Method.PUT.equals(aHttpMode)) 
            {
            	PutMethod put = new PutMethod(restEndPoint);
            	
            	if(aPostRequestBody!=null)
            	{
					put.setRequestEntity(new StringRequestEntity(aPostRequestBody, ContentType.TEXT_PLAIN.toString(), Consts.UTF_8.name()));
            	}

                if(aPostRequestFile!=null && aPostRequestFile.exists() && !aPostRequestFile.isDirectory())
            	{
                	InputStream vS = new BufferedInputStream(new FileInputStream(aPostRequestFile));
                	put.setRequestEntity(new FileRequestEntity(aPostRequestFile, URLConnection.guessContentTypeFromStream(vS)));
                	vS.close();
            	}

				vHttpMethod=put;

            } 
            else if (Method.DELETE.equals(aHttpMode)) 
            {
            	vHttpMethod=new DeleteMethod(restEndPoint);
            } 
            else
            {
            	vHttpMethod=null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new Exception(new Object() {}.getClass().getEnclosingMethod().getName()+": "+ e.getMessage());
        }
            
        if(vHttpMethod!=null)
        {
            if(aHeaderMap!=null && aHeaderMap.size()>0)
            {
            	Iterator<Map.Entry<String, String>> vEntryIter=aHeaderMap.entrySet().iterator();
            	
            	while(vEntryIter.hasNext())
            	{
            		Map.Entry<String, String> vEntry=vEntryIter.next();
            		String vName=vEntry.getKey();
            		String vValue=vEntry.getValue();
            		
            		vHttpMethod.setRequestHeader(vName, vValue);
            	}
            }
            
            // The method's params are replaced only when at least one timeout is positive, so with
            // 0 and 0 the method keeps the parameters it was created with.
            if(aSocketTimeout>0 || aConnectionTimeout>0)
            {
                HttpMethodParams vParams = new HttpMethodParams();
                
                if(aSocketTimeout>0)
                {
                	vParams.setIntParameter("http.socket.timeout", aSocketTimeout*1000); // Millisecond
                }
                if(aConnectionTimeout>0)	
                {
                	vParams.setIntParameter("http.connection.timeout", aConnectionTimeout*1000); // Millisecond
                }
                
                vHttpMethod.setParams(vParams);
                
                System.out.println("http.socket.timeout: "+vHttpMethod.getParams().getParameter("http.socket.timeout"));
                System.out.println("http.connection.timeout: "+vHttpMethod.getParams().getParameter("http.connection.timeout"));
            }
            
			int statusCode = client.executeMethod(vHttpMethod);
			
			String[] vResponseArr=null;

            if(statusCode>=0)
            {
            	// Processing happens while the connection is still held; releasing first would
            	// leave no body to read.
            	vResponseArr=HTTPResponseManagement.process(vHttpMethod);
            	vHttpMethod.releaseConnection();
            	client.getHttpConnectionManager().closeIdleConnections(0);

            	// For example, status 200 is stored as 200 along with the processed parts.
            	vRet.setStatusCode(statusCode);
            	vRet.setResponsePartArr(vResponseArr);
            }
            else
            {
            	throw new Exception(new Object() {}.getClass().getEnclosingMethod().getName()+": "+ statusCode +": "+vResponseArr!=null && vResponseArr.length>0?vResponseArr[0]:"null");
            }
        }
        else
        {
        	throw new Exception(new Object() {}.getClass().getEnclosingMethod().getName()+": "+ getErrorDescription("unknown_http_method").concat("\r\n").concat(aHttpMode.toString()));
        }
            
        return vRet;
    }    
}
