/*
 * Command-line driver that exercises HttpPlugin once. It builds a connector configuration from
 * positional arguments and attaches one sub, plus a stub session, both made by HttpPluginTstUtils.
 * It then initializes the plugin, invokes it for that sub and prints the response. The init helper
 * can also start a small HTTP server whose servlet hands every GET and POST to the plugin's
 * manageRequest.
 */
package com.telbetix.iotspi.httpplugin.tst;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;

import com.telbetix.iotspi.httpplugin.HttpPlugin;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpPluginTst {
    private VerySimpleHttpServer server=null;
    
    /**
     * Wraps the plugin in a local servlet so that requests reaching the given context on portaIn
     * go to manageRequest whatever their method, and keeps the started server in the server field.
     */
    private void init(int portaIn,String contesto,HttpPlugin httpPlg) throws IOException{
        class PluginTstServlet extends HttpServlet {
            HttpPlugin httpPlg=null;
            public PluginTstServlet(HttpPlugin ahttpPlg){
                httpPlg=ahttpPlg;
            }
          @Override
          public void doPost(HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException {
              httpPlg.manageRequest(request, response);
          }
          @Override
          public void doGet(HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException {
              httpPlg.manageRequest(request, response);
          }
        
        }
        
        server=new VerySimpleHttpServer(contesto,new PluginTstServlet(httpPlg));
        server.start(portaIn);
    }
    /**
     * Arguments are positional: 0 Url, 1 HttpMode, 2 HttpAuth, 3 HttpAuthUser, 4 HttpAuthPassword,
     * 5 a variable spec. Passing the literal NONE at positions 2 to 4 leaves that key out while
     * keeping later positions usable, e.g. "url POST NONE NONE NONE v;int;x" sets Url, HttpMode
     * and the variable only.
     */
    public static void main(String[] args) throws IOException {
        HttpPlugin vHttpPlugin=new HttpPlugin();
        IoTConnectorConf vConf=new IoTConnectorConf();
        IoTConnectorResponse vResp=null;
        
        vConf.addData("HttpDebug", "true");
        if (args.length>0) vConf.addData("Url", args[0]);
        if (args.length>1) vConf.addData("HttpMode", args[1]);
        if (args.length>2 && ! args[2].equals("NONE")) vConf.addData("HttpAuth", args[2]);
        if (args.length>3 && ! args[3].equals("NONE")) vConf.addData("HttpAuthUser", args[3]);
        if (args.length>4 && ! args[4].equals("NONE")) vConf.addData("HttpAuthPassword", args[4]);
        
        // Set to the string "30" whatever the arguments are.
        vConf.addData("Timeout","30");
        
        SezInterface vSez=HttpPluginTstUtils.createSez();
        
        
        SubInterface aSub=HttpPluginTstUtils.createSub("FAKEID");
        
        // args[5] format: Name;TpDato;HowRead
        if (args.length>5) {
            System.out.println("Var: "+args[5]);
            // The spec must split into at least three parts, else indexing throws
            // ArrayIndexOutOfBoundsException. All three go into row 0 of the sub's conf table,
            // which the first addValue creates because that table starts empty.
            String[] vSubVar=args[5].split(";");
             
            HttpPluginTstUtils.addValue(aSub.getConf().getConfTable(),0, "Name",vSubVar[0]);
            HttpPluginTstUtils.addValue(aSub.getConf().getConfTable(),0, "TpDato",vSubVar[1]);
            HttpPluginTstUtils.addValue(aSub.getConf().getConfTable(),0, "HowRead",vSubVar[2]);
        
        }

        // The sub is stored in the session's sub table and in the configuration before init, since
        // init receives both; the input below asks for the same key.
        vSez.getSubTable().put("FAKEId",aSub);
        vConf.addSub(aSub);
        vHttpPlugin.init(vSez,vConf);
        
        
        IoTConnectorInput vInput=new IoTConnectorInput();
        vInput.setSubId("FAKEId");
        
        // Runs only after init, so the plugin already holds the session and configuration.
        vResp=vHttpPlugin.invoke(vInput);
        vHttpPlugin.printResponse(vResp);
        
    }
    
}
