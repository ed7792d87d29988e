/*
 * Wraps the Windows PC/SC library through JNA so that smart-card readers can be driven one step at
 * a time. Each method returns a JSONObject with action, status ("ok" when the native return code
 * is 0, otherwise "error") and usually the raw code under result. The handles live in fields
 * between calls, so order matters: initContext fills hContext, which listReaders, connect and
 * releaseContext read, and connect fills hCard, which control and disconnect read. One instance
 * holds at most one context and one card connection at a time.
 */
package edp.gie.fsv.client;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.util.ArrayList;
import java.util.Base64;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PcscController {

	 /**
	  * JNA binding to the ANSI entry points of WinSCard, loaded when the interface is first used;
	  * every method returns the PC/SC status code, where 0 means success.
	  */
	 public interface WinSCard extends Library {
		    WinSCard INSTANCE = Native.loadLibrary("WinSCard", WinSCard.class);

		    long SCardEstablishContext(int scope, Pointer reserved1, Pointer reserved2, LongByReference hContext);
		    long SCardListReadersA(long hContext, Pointer mszGroups, Pointer mszReaders, IntByReference pcchReaders);
		    long SCardConnectA(long hContext, String szReader, int dwShareMode, int dwPreferredProtocols,
		                       LongByReference hCard, LongByReference pdwActiveProtocol);
		    long SCardControl(long hCard, long dwControlCode, Pointer pbSendBuffer, int cbSendLength,
		                      Pointer pbRecvBuffer, int cbRecvLength, LongByReference lpBytesReturned);
		    long SCardDisconnect(long hCard, int dwDisposition);
		    long SCardReleaseContext(long hContext);
		}

    /**
     * Context handle set by initContext and set back to null by releaseContext.
     */
    private LongByReference hContext;
    /**
     * Card handle set only by a successful connect and cleared by disconnect.
     */
    private LongByReference hCard;
    private LongByReference activeProtocol;
    private String activeReader;

    /**
     * Initialise le contexte PC/SC.
     */
    public JSONObject initContext(int scope) {
        hContext = new LongByReference();
        long result = WinSCard.INSTANCE.SCardEstablishContext(scope, Pointer.NULL, Pointer.NULL, hContext);

        JSONObject json = new JSONObject();
        json.put("action", "initContext");
        json.put("status", (result == 0) ? "ok" : "error");
        json.put("result", result);
        return json;
    }

    /**
     * Liste les lecteurs disponibles.
     */
    public JSONObject listReaders() {
        IntByReference length = new IntByReference();
        // The first call passes no buffer, so PC/SC only writes the needed size in bytes into
        // length; the second call fills a buffer of exactly that size.
        long result = WinSCard.INSTANCE.SCardListReadersA(hContext.getValue(), Pointer.NULL, Pointer.NULL, length);

        JSONObject json = new JSONObject();
        json.put("action", "listReaders");
        if (result != 0) {
            json.put("status", "error");
            json.put("result", result);
            return json;
        }

        Memory buffer = new Memory(length.getValue());
        result = WinSCard.INSTANCE.SCardListReadersA(hContext.getValue(), Pointer.NULL, buffer, length);
        if (result != 0) {
            json.put("status", "error");
            json.put("result", result);
            return json;
        }

        // Multi-chaîne : noms séparés par des zéros, terminée par un double zéro
        byte[] raw = buffer.getByteArray(0, length.getValue());
        ArrayList<String> readers = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < raw.length; i++) {
            // Each zero byte closes the current name, and empty runs are skipped, so the final
            // double zero adds nothing: "A\0B\0\0" gives the list A, B.
            if (raw[i] == 0) {
                if (current.length() > 0) {
                    readers.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append((char) raw[i]);
            }
        }

        JSONArray js = new JSONArray();
        for (String r : readers) js.add(r);

        json.put("status", "ok");
        json.put("readers", js);
        return json;
    }

    /**
     * Connecte à un lecteur.
     */
    public JSONObject connect(String reader, int shareMode, int protocol) {
        LongByReference card = new LongByReference();
        activeProtocol = new LongByReference();
        // activeProtocol is replaced on every call, while hCard and activeReader change only when
        // the connect succeeds, so a failed connect keeps any earlier card handle.
        long result = WinSCard.INSTANCE.SCardConnectA(hContext.getValue(), reader, shareMode, protocol, card, activeProtocol);

        JSONObject json = new JSONObject();
        json.put("action", "connect");
        json.put("status", (result == 0) ? "ok" : "error");
        json.put("result", result);
        if (result == 0) {
            hCard = card;
            activeReader = reader;
        }
        return json;
    }

    /**
     * Envoie une commande de contrôle et renvoie la réponse.
     */
    public JSONObject control(long controlCode, byte[] send, int recvSize) {
        // Memory refuses a size of zero: an empty command (a feature request) still gets a buffer, sent with length 0.
        Memory sendBuf = new Memory(Math.max(1, send.length));
        sendBuf.write(0, send, 0, send.length);
        Memory recvBuf = new Memory(recvSize);
        LongByReference bytesReturned = new LongByReference();

        long result = WinSCard.INSTANCE.SCardControl(hCard.getValue(), controlCode,
                                                     sendBuf, send.length, recvBuf, recvSize, bytesReturned);
        JSONObject json = new JSONObject();
        json.put("action", "control");
        json.put("result", result);
        long returned = bytesReturned.getValue();
        // The reported count is checked against recvSize before reading, so only bytes that fit
        // the receive buffer are copied; an error reply carries result but no data.
        if (result != 0 || returned < 0 || returned > recvSize) {
            json.put("status", "error");
            return json;
        }
        json.put("status", "ok");
        // Example: with recvSize 512 and 20 bytes returned, only those 20 bytes are read and sent
        // as 28 Base64 characters.
        byte[] response = recvBuf.getByteArray(0, (int) returned);
        json.put("recvBase64", java.util.Base64.getEncoder().encodeToString(response));
        return json;
    }

    /**
     * Déconnecte le lecteur.
     */
    public JSONObject disconnect(int disposition) {
        long result = WinSCard.INSTANCE.SCardDisconnect(hCard.getValue(), disposition);
        JSONObject json = new JSONObject();
        json.put("action", "disconnect");
        json.put("status", (result == 0) ? "ok" : "error");
        json.put("result", result);
        // The handle is dropped even when SCardDisconnect fails, so control or disconnect needs a
        // new connect first.
        hCard = null;
        return json;
    }

    /**
     * Libere le contexte PC/SC.
     */
    public JSONObject releaseContext() {
        long result = WinSCard.INSTANCE.SCardReleaseContext(hContext.getValue());
        JSONObject json = new JSONObject();
        json.put("action", "releaseContext");
        json.put("status", (result == 0) ? "ok" : "error");
        json.put("result", result);
        // Cleared whatever the result, so listReaders or connect needs a new initContext.
        hContext = null;
        return json;
    }
}
