/*
 * Runs one HttpPlugin invocation from the command line. main builds an IoTConnectorConf from
 * positional arguments plus a fixed debug flag and timeout, attaches a session and subscription
 * built by HttpPluginTstUtils, calls init and then invoke with an input naming the subscription,
 * and prints the response. The private init method can instead expose a plugin through an embedded
 * server whose servlet forwards GET and POST requests to manageRequest.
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
    /**
     * Set only by init, which keeps the started server here.
     */
    private VerySimpleHttpServer server = null;
    /**
     * Wraps the plugin in a servlet, mounts it under contesto and starts the server on portaIn.
     */
    private void init(int portaIn, String contesto, HttpPlugin httpPlg) throws IOException { 
        class PluginTstServlet extends HttpServlet {
            HttpPlugin httpPlg = null;
            public PluginTstServlet(HttpPlugin ahttpPlg) {
                httpPlg = ahttpPlg;
            }
            @Override
            public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                httpPlg.manageRequest(request, response);
            }
            @Override
            public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                httpPlg.manageRequest(request, response);
            }
        }
        server = new VerySimpleHttpServer(contesto,new PluginTstServlet(httpPlg));
        server.start(portaIn);
    }

    
    
    
    public static void main(String[] args) throws IOException {
       
        HttpPlugin vHttpPlugin = new HttpPlugin();
        IoTConnectorConf vConf = new IoTConnectorConf();
        IoTConnectorResponse vResp = null;
        vConf.addData("HttpDebug", "true");
        // Arguments are positional: Url, HttpMode, HttpAuth, HttpAuthUser, HttpAuthPassword, then
        // the variable spec. A literal NONE in args[2] to args[4] leaves that key out of the
        // configuration while still letting later arguments be given.
        if(args.length > 0){
            vConf.addData("Url", args[0]);
        }
        if(args.length > 1){
            vConf.addData("HttpMode", args[1]);
        }
        if (args.length > 2 && !args[2].equals("NONE")){
            vConf.addData("HttpAuth", args[2]);
        }
        if (args.length > 3 && !args[3].equals("NONE")){
            vConf.addData("HttpAuthUser", args[3]);
        }
        if (args.length > 4 && !args[4].equals("NONE")){
            vConf.addData("HttpAuthPassword", args[4]);
        }
        // Timeout is always set to the string 30, whatever the arguments.
        vConf.addData("Timeout", "30");
       
        //Fake sez
        SezInterface vSez = HttpPluginTstUtils.createSez();
        
        //Fake Sub
        SubInterface aSub = HttpPluginTstUtils.createSub("FAKEID"); 
        //Fake Var, given as Name;TpDato;HowRead
        if(args.length > 5){
            System.out.println("Var: " + args[5]);
            // The spec must hold at least three ';'-separated fields, or an index below throws
            // ArrayIndexOutOfBoundsException.
            String[] vSubVar = args[5].split(";");
            // All three fields go into row 0 of the sub's conf table; this first addValue call
            // creates that row, because the table starts empty.
            HttpPluginTstUtils.addValue(aSub.getConf().getConfTable(), 0, "Name", vSubVar[0]);
            HttpPluginTstUtils.addValue(aSub.getConf().getConfTable(), 0, "TpDato", vSubVar[1]);
            HttpPluginTstUtils.addValue(aSub.getConf().getConfTable(), 0, "HowRead", vSubVar[2]);
        }
        
        // The lookup key is "FAKEId", which differs in case from the sub's own id "FAKEID". The
        // input below must use this key.
        vSez.getSubTable().put("FAKEId", aSub);
        // The sub is placed in both the session's table and the configuration before init.
        vConf.addSub(aSub);
        vHttpPlugin.init(vSez, vConf);
        
       IoTConnectorInput vInput = new IoTConnectorInput();
        vInput.setSubId("FAKEId");
        
            // invoke is called only after init has received the session and configuration.
            vResp = vHttpPlugin.invoke(vInput); 
           vHttpPlugin.printResponse(vResp);
           
       
   }
    
}
