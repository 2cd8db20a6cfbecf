/*
 * Stand-in for the two feed servers that this tree's code reads over https (the widget catalogue
 * at api.widgets.example and the notification feed at api.watchface-news.example), which can't be
 * had here. The code keeps its addresses: a URL handler, installed once per JVM, sends only
 * https addresses of *.example hosts to this server on 127.0.0.1, keeping the path; every other
 * https address goes to the JDK. The server serves the files of one folder by path, and a missing
 * file answers 404 as the real servers would.
 */
package cz.evnovex.feeds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;

public class LocalFeedServer {
    /** Where the handler finds the live server; the handler outlives the class loader that made it. */
    private static final String PORT_PROPERTY = "cz.evnovex.feeds.port";

    private final HttpServer server;

    public LocalFeedServer(final File folder) throws IOException {
        installHandler();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
                boolean found = file.isFile() && file.getPath().startsWith(folder.getCanonicalPath() + File.separator);
                byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.setProperty(PORT_PROPERTY, Integer.toString(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty(PORT_PROPERTY);
        server.stop(0);
    }

    private static void installHandler() throws IOException {
        // Made before the factory is set, so it keeps the JDK's own https handler.
        final URL jdkHttps = new URL("https://localhost/");
        final URLStreamHandler handler = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String port = System.getProperty(PORT_PROPERTY);
                if (url.getHost().endsWith(".example"))
                    // With no server running the connection is refused, as an unreachable host is.
                    return new URL("http", "127.0.0.1", port == null ? 9 : Integer.parseInt(port), url.getFile()).openConnection();
                return new URL(jdkHttps, url.toExternalForm()).openConnection();
            }
        };
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "https".equals(protocol) ? handler : null;
                }
            });
        } catch (Error alreadyDefined) {
            // Set once per JVM; the first handler reads the port property, so it serves on.
        }
    }
}
