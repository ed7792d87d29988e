/*
 * Connects to the WebSocket URL given on the command line and serves PC/SC requests that arrive as
 * JSON text. Each message names an action, which is dispatched to the matching PcscController
 * method, and the controller's reply is sent back merged with the action and any correlationId.
 * The single PcscController keeps the context and card handles between messages, so the server has
 * to send initContext before listReaders or connect, and connect before control.
 */
package edp.gie.fsv.client;

import java.net.URI;
import java.util.Base64;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@ClientEndpoint
public class PcscWebSocketClient {
    private final PcscController pcsc = new PcscController();
    /**
     * Set in onOpen and used by onMessage to send each reply.
     */
    private Session session;

    @OnOpen
    public void onOpen(Session session) {
        this.session = session;
        System.out.println("\u2705 WebSocket ouvert");
    }

    @OnMessage
    public void onMessage(String message) {
        JSONObject response = new JSONObject();
    	try {
            JSONParser parser = new JSONParser();
            JSONObject in = (JSONObject) parser.parse(message);

            String action = (String) in.get("action");
            String correlationId = (String) in.get("correlationId");

            response.put("action", action);
            if (correlationId != null) response.put("correlationId", correlationId);

            if ("initContext".equals(action)) {
                // json-simple parses integers as Long, hence the casts; a value of another type
                // fails the cast and ends in the error reply. A missing scope defaults to 2, the
                // PC/SC system scope.
                int scope = in.get("scope") != null ? ((Long) in.get("scope")).intValue() : 2;
                response.putAll(pcsc.initContext(scope));

            } else if ("listReaders".equals(action)) {
                response.putAll(pcsc.listReaders());

            } else if ("connect".equals(action)) {
                String reader = (String) in.get("reader");
                // The defaults are PC/SC values: 2 is shared mode, and 3 is the mask accepting T=0
                // or T=1.
                int shareMode = in.get("shareMode") != null ? ((Long) in.get("shareMode")).intValue() : 2;
                int protocol = in.get("protocol") != null ? ((Long) in.get("protocol")).intValue() : 3;
                response.putAll(pcsc.connect(reader, shareMode, protocol));

            } else if ("control".equals(action)) {
                // controlCode and sendBase64 have no default: if either is missing, the unboxing
                // or the decode throws and the catch sends an error reply.
                long controlCode = (Long) in.get("controlCode");
                String base64 = (String) in.get("sendBase64");
                int recvSize = in.get("recvSize") != null ? ((Long) in.get("recvSize")).intValue() : 512;
                byte[] send = java.util.Base64.getDecoder().decode(base64);
                response.putAll(pcsc.control(controlCode, send, recvSize));

            } else if ("disconnect".equals(action)) {
                // Disposition 0 is the PC/SC leave-card value, which keeps the card as it is.
                int disposition = in.get("disposition") != null ? ((Long) in.get("disposition")).intValue() : 0;
                response.putAll(pcsc.disconnect(disposition));

            } else if ("releaseContext".equals(action)) {
                response.putAll(pcsc.releaseContext());

            } else {
                response.put("status", "error");
                response.put("message", "Action non reconnue");
            }

            // The reply is sent asynchronously, so onMessage returns without waiting for the send
            // to finish.
            session.getAsyncRemote().sendText(response.toJSONString());

        } catch (Exception e) {
            // The error reply keeps the action and correlationId already read, so the server can match it.
            response.put("status", "error");
            response.put("message", e.getMessage());
            session.getAsyncRemote().sendText(response.toJSONString());
            e.printStackTrace();
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason reason) {
        System.out.println("\ud83d\udd0c WebSocket ferm\u00e9 : " + reason);
    }

    @OnError
    public void onError(Session session, Throwable throwable) {
        System.err.println("\u274c Erreur WebSocket : " + throwable.getMessage());
    }

    public static void main(String[] args) throws Exception {
        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        URI uri = new URI(args[0]);
        // The loop below keeps main alive, checking every 500 ms, until the session closes;
        // args[0] must hold the ws or wss URI.
        Session session = container.connectToServer(new PcscWebSocketClient(), uri);
        while (session.isOpen()) Thread.sleep(500);
    }
}
