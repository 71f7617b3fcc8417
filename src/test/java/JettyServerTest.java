/*
 * Starts the chat server on two free loopback ports and checks it through WebSocket clients and
 * plain HTTP requests. `start` must run first, since `open` connects to `wsPort` through the
 * shared `factory`. Each `Client` queues the text it receives, and `next` and `until` read that
 * queue in order. The tests cover the greeting lines a new socket gets, broadcasting to every
 * socket, lines posted to a port chosen by a socket, and the page served on the first port.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class JettyServerTest {
   private static int httpPort, wsPort;
   private static WebSocketClientFactory factory = new WebSocketClientFactory();

   static class Client implements WebSocket.OnTextMessage {
      final BlockingQueue<String> received = new LinkedBlockingQueue<>();
      Connection connection;
      String ip, uuid;

      public void onOpen(Connection connection) {
      }

      public void onClose(int closeCode, String message) {
      }

      public void onMessage(String data) {
         received.add(data);
      }

      String next() throws Exception {
         // returns null when nothing arrives within five seconds, which `until` turns into a
         // failed assertion.
         return received.poll(5, TimeUnit.SECONDS);
      }

      // the messages received before line; fails when line does not come
      List<String> until(String line) throws Exception {
         List<String> before = new ArrayList<>();
         // a null from `next` never equals `line`, so the loop body asserts and fails instead of
         // spinning; received "a", "b", "X" with `until("X")` gives [a, b].
         for (String m; !line.equals(m = next()); before.add(m)) {
            assertNotNull("no " + line + " after " + before, m);
         }
         return before;
      }
   }

   private static int freePort() throws Exception {
      // port 0 lets the system pick an unused port, and the number is read before the socket
      // closes.
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         return socket.getLocalPort();
      }
   }

   @BeforeClass
   public static void start() throws Exception {
      httpPort = freePort();
      wsPort = freePort();
      JettyServer.main(new String[] { "" + httpPort, "" + wsPort });
      factory.start();
   }

   private static Client open() throws Exception {
      Client client = new Client();
      client.connection = factory.newWebSocketClient().open(new URI("ws://localhost:" + wsPort + "/"), client)
            .get(5, TimeUnit.SECONDS);
      // the server registers a socket before it sends these, maybe after the handshake is answered
      client.ip = client.next();
      client.uuid = client.next();
      return client;
   }

   private static HttpURLConnection request(String url, String body) throws Exception {
      HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
      http.setReadTimeout(5000);
      if (body != null) {
         http.setDoOutput(true);
         http.getOutputStream().write(body.getBytes("UTF-8"));
      }
      // `getResponseCode` sends the request and any written body, so any status other than 200
      // fails the calling test here.
      assertEquals(200, http.getResponseCode());
      return http;
   }

   @Test
   public void openedSocketReceivesIpAndUuid() throws Exception {
      Client client = open();
      assertEquals("IP:" + InetAddress.getLocalHost().getHostAddress(), client.ip);
      assertTrue(client.uuid, client.uuid.matches("UUID:[0-9a-f-]{36}"));
      // a second socket opening must send nothing to the first, so the first client's own message
      // comes back with nothing queued before it.
      open();
      client.connection.sendMessage("after another opened");
      assertEquals("[]", client.until("after another opened").toString());
   }

   @Test
   public void textReachesEverySocket() throws Exception {
      // a peer that opened first and whose sends fail, as a real connection it goes on disconnect
      final WSHandler.ChatWebSocket failing = (WSHandler.ChatWebSocket) JettyServer.chatWebSocketHandler
            .doWebSocketConnect(null, null);
      final List<String> calls = new ArrayList<>();
      // the proxy records each method name; `disconnect` closes the socket with code 1006, and
      // every other call throws `IOException`.
      failing.onOpen((WebSocket.Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { WebSocket.Connection.class }, (proxy, method, args) -> {
               calls.add(method.getName());
               if (method.getName().equals("disconnect")) {
                  failing.onClose(1006, null);
                  return null;
               }
               throw new IOException("send failed");
            }));
      Client first = open(), second = open();
      first.connection.sendMessage("hello all");
      first.connection.sendMessage("Portland is a city");
      first.until("hello all");
      second.until("hello all");
      second.until("Portland is a city");
      // the broadcast reached the failing peer, which could only end in a `disconnect` call.
      assertTrue(calls.toString(), calls.contains("disconnect"));
   }

   @Test
   public void postedLinesArePushedToTheirUuid() throws Exception {
      Client target = open(), other = open();
      String uuid = target.uuid.substring("UUID:".length());
      int pushPort = freePort();
      target.connection.sendMessage("Port:" + pushPort);
      // waiting for this marker to come back gives the server time to handle the port line before
      // anything is posted to `pushPort`.
      target.connection.sendMessage("listener started");
      target.until("listener started");

      // each posted line arrives as its own message at the socket with that UUID.
      request("http://localhost:" + pushPort + "/" + uuid, "one\ntwo\n");
      target.until("one");
      assertEquals("two", target.next());
      // an unknown UUID sends the line to every socket, so `other` must not have seen the lines
      // meant for `target`.
      request("http://localhost:" + pushPort + "/no-such-uuid", "to all\n");
      target.until("to all");
      List<String> before = other.until("to all");
      assertFalse(before.toString(), before.contains("one") || before.contains("two"));
   }

   @Test
   public void firstPortServesThePage() throws Exception {
      HttpURLConnection http = request("http://localhost:" + httpPort + "/", null);
      // the `\A` delimiter makes the `Scanner` return the whole body as one token.
      assertTrue(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("new WebSocket("));
   }
}
