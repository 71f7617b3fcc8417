/*
 * Accepts WebSocket connections, relays text between them, and forwards HTTP request bodies to one
 * connection chosen by UUID. Each newly opened socket is sent the host's IP and a fresh UUID, and
 * its connection is stored under that UUID in the static connectionsByUuid map. An incoming text
 * starting with "Port:" starts an extra Jetty server whose HandleSocket reads each body line and
 * sends it to the connection named by the request path. Any other text is broadcast to every
 * socket in webSockets.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;

public class WSHandler extends WebSocketHandler {
   /**
    * A copy-on-write set, so a broadcast can iterate while sockets are being added or removed.
    */
   private final Set<ChatWebSocket> webSockets = new CopyOnWriteArraySet<>();
   /**
    * Overwritten on each new connection, so it holds only the most recently connected socket.
    */
   private static ChatWebSocket wSocket = null;
   private static ConcurrentHashMap<String, WebSocket.Connection> connectionsByUuid = new ConcurrentHashMap<String, WebSocket.Connection>();

   public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {

      wSocket = new ChatWebSocket();

      return wSocket;
   }

   public static ChatWebSocket getWebSocket() {
      return wSocket;
   }

   public static ConcurrentHashMap<String, WebSocket.Connection> getMap() {
      return connectionsByUuid;
   }

   class ChatWebSocket implements WebSocket.OnTextMessage {
      private Connection connection;
      private List<Integer> serverPorts = new ArrayList<>();

      public void onOpen(Connection connection) {
         boolean exist = true;
         this.connection = connection;
         webSockets.add(this);
         // send this socket the host's IP and register this connection under a fresh UUID

         try {
            // myIP
            InetAddress addr = InetAddress.getLocalHost();
            String myLANIP = addr.getHostAddress();
            // With a non-null connection this sends only to the new socket, as "IP:" followed by
            // the address.
            onMessage(connection, "IP:" + myLANIP);

            // myUUID
            while (exist) {

               // Retries on a UUID collision, so each map key stays bound to a single connection.
               UUID id = UUID.randomUUID();
               if (connectionsByUuid != null && connectionsByUuid.containsKey(id.toString())) {
                  continue;
               }
               onMessage(connection, "UUID:" + id);
               connectionsByUuid.put(id.toString(), connection);
               exist = false;

            }
         } catch (UnknownHostException e) {
            e.printStackTrace();
         }

      }

      /**
       * A null connection falls back to onMessage(String), so lines sent to an unknown UUID are
       * broadcast or parsed as "Port:" commands.
       */
      public void onMessage(Connection connection, String data) {
         if (connection != null) {
            try {
               connection.sendMessage(data);
            } catch (IOException e) {
               e.printStackTrace();
            }
         } else {
            onMessage(data);
         }

      }

      public void onMessage(String data) {
         if (data.startsWith("Port:")) {
            // For example, "Port:8081" splits into ["Port", "8081"] and gives port 8081; a
            // non-numeric value throws NumberFormatException.
            int port = Integer.parseInt(data.split(":")[1]);
            // serverPorts belongs to this socket, so a port is skipped only if this same socket
            // asked for it before; it is recorded even when start fails.
            if (!serverPorts.contains(port)) {
               Server server = new Server(port);
               server.setHandler(new HandleSocket());
               serverPorts.add(port);
               try {
                  server.start();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

         } else {
            // broadcast to every open socket
            for (ChatWebSocket webSocket : webSockets)
               try {
                  webSocket.connection.sendMessage(data);

               } catch (IOException x) {
                  // A failed send disconnects only that socket, and the loop continues with the
                  // rest.
                  webSocket.connection.disconnect();
               }
         }
      }

      public void onClose(int closeCode, String message) {
         webSockets.remove(this);
      }
   }

   /**
    * Handles HTTP requests on the servers started by "Port:" messages.
    */
   class HandleSocket extends AbstractHandler {

      @Override
      public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

         // the first path segment is the UUID of the target connection
         String key = target.split("/", -1)[1];
         String line = null;

         // The 200 status and handled flag are set before the body is read, so the response does
         // not depend on delivery.
         response.setStatus(HttpServletResponse.SC_OK);
         baseRequest.setHandled(true);

         try {
            BufferedReader reader = request.getReader();
            while ((line = reader.readLine()) != null) {
               // For target "/abc", the key is "abc"; each body line is sent as a separate
               // message.
               WSHandler.getWebSocket().onMessage(connectionsByUuid.get(key), line);

            }

         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

}
