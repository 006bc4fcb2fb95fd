/*
 * Runs an embedded Jetty server that sends every path under one context to a single servlet. The
 * constructor fixes the context and servlet, start builds and starts the server on a port, and
 * stop halts it. Jetty's checked exceptions come out as IOException.
 */
package com.telbetix.iotspi.httpplugin.tst;

import java.io.IOException;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * An embedded HTTP server that hands every request under its context to one servlet.
 */
public class VerySimpleHttpServer {
    private final String iContext;
    private final HttpServlet iServlet;
    private Server iServer = null;

    public VerySimpleHttpServer(String aContext, HttpServlet aServlet) {
        iContext = aContext;
        iServlet = aServlet;
    }

    public void start(int aPort) throws IOException {
        ServletContextHandler vHandler = new ServletContextHandler();
        // A context without a leading slash gets one, so "api" becomes "/api".
        vHandler.setContextPath(iContext.startsWith("/") ? iContext : "/" + iContext);
        vHandler.addServlet(new ServletHolder(iServlet), "/*");
        // Each start builds a new Server, and stop acts on the latest one, so stop needs a prior
        // start.
        iServer = new Server(aPort);
        iServer.setHandler(vHandler);
        try {
            iServer.start();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public void stop() throws IOException {
        try {
            iServer.stop();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
