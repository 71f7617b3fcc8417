/*
 * Starts two Jetty servers on the ports given as the first and second command-line arguments. The
 * first serves the ./webapp directory as a web application at the root context. The second serves
 * the shared WSHandler for WebSocket chat. Both stop when the JVM shuts down, and a startup
 * failure exits with status 1.
 */
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

public class JettyServer {
   /**
    * Public and static so that one handler instance is the one installed on the WebSocket server.
    */
   public static WSHandler chatWebSocketHandler = new WSHandler();

   public static void main(String[] args) {
      Server webAppServer = new Server(Integer.parseInt(args[0]));
      String warPath = "./webapp";
      WebAppContext webAppContext = new WebAppContext();
      webAppContext.setContextPath("/");
      webAppContext.setWar(warPath);
      webAppContext.setConfigurationClasses(new String[] { WebInfConfiguration.class.getName(),
            WebXmlConfiguration.class.getName() });
      webAppContext.setParentLoaderPriority(true);
      webAppContext.setResourceBase(warPath);
      // Requests that are not WebSocket upgrades pass through to this wrapped DefaultHandler.
      chatWebSocketHandler.setHandler(new DefaultHandler());
      webAppServer.setHandler(webAppContext);
      webAppServer.setStopAtShutdown(true);

      Server webSocketServer = new Server(Integer.parseInt(args[1]));
      webSocketServer.setStopAtShutdown(true);
      webSocketServer.setHandler(chatWebSocketHandler);

      try {
         webAppServer.start();
         webSocketServer.start();
      } catch (Exception e) {
         e.printStackTrace();
         System.exit(1);
      }
   }

}
