/*
 * Watches PC/SC smart-card readers through JNA and reports card insertions and removals to a
 * Listener. start() runs this object on a daemon supervisor thread, which establishes a shared
 * context. On Windows it waits on all readers in one SCardGetStatusChangeW call per loop; on other
 * platforms it rescans the reader list and gives each reader a watcher thread with a context of
 * its own. Both paths rescan readers every 2000 ms, report removal for readers that vanished, and
 * rebuild the context on handle or service errors. hContext, running, macWatchers and lastPresent
 * are shared between threads, and stop() clears running before cancelling waits on the shared
 * context.
 */
package edp.gie.fsv.pcsc;

import com.sun.jna.IntegerType;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;
import com.sun.jna.win32.W32APITypeMapper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PcscPoller implements Runnable, AutoCloseable {

    /**
     * Called on the supervisor or a watcher thread; atr is a copy of the reported ATR, or null
     * when the reader gave none or when a removal is synthesized by emitOff. Exceptions thrown
     * here are swallowed by the caller.
     */
    public interface Listener {
        void onChange(String readerName, boolean present, byte[] atr);
    }

    /**
     * The library path depends on the platform; on Windows the Unicode options apply, and the code
     * calls the W-suffixed functions explicitly.
     */
    public interface PCSC extends Library {
        PCSC INSTANCE = Native.loadLibrary(
                Platform.isWindows() ? "winscard"
                        : Platform.isMac()
                        ? "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC"
                        : "pcsclite",
                PCSC.class,
                Platform.isWindows() ? W32APIOptions.UNICODE_OPTIONS : new HashMap<>()
        );

        int SCardEstablishContext(int dwScope, Pointer pvReserved1, Pointer pvReserved2, PointerByReference phContext);
        int SCardReleaseContext(Pointer hContext);
        int SCardCancel(Pointer hContext);
        int SCardListReaders(Pointer hContext, String mszGroups, Pointer pszReaders, IntByReference pcchReaders);
        int SCardGetStatusChange(Pointer hContext, int dwTimeout, SCARD_READERSTATE[] rgReaderStates, int cReaders);

        /**
         * Only listReaders and windowsLoop call these, on Windows; MacWatcher and the non-Windows
         * branch of listReaders use the unsuffixed functions.
         */
        int SCardListReadersW(Pointer hContext, WString mszGroups, Pointer pszReaders, IntByReference pcchReaders);
        int SCardGetStatusChangeW(Pointer hContext, int dwTimeout, SCARD_READERSTATE[] rgReaderStates, int cReaders);
    }

    /**
     * DWORD is 4 bytes on Windows and macOS, and an unsigned long on pcsc-lite (8 bytes on 64-bit).
     */
    public static class DWORD extends IntegerType {
        public DWORD() { this(0); }
        /**
         * Unsigned, so intValue returns the stored flag bits, and the width follows the platform
         * as the class comment states.
         */
        public DWORD(long v) { super(Platform.isWindows() || Platform.isMac() ? 4 : Native.LONG_SIZE, v, true); }
    }

    /**
     * JNA lays this record out in getFieldOrder order, so that list must match the native layout
     * for arrays of it to line up with what the library expects.
     */
    public static class SCARD_READERSTATE extends Structure {
        public Pointer szReader;
        public Pointer pvUserData;
        public DWORD dwCurrentState = new DWORD();
        public DWORD dwEventState = new DWORD();
        public DWORD cbAtr = new DWORD();
        public byte[] rgbAtr = new byte[ATR_MAX];

        /**
         * On Windows the Unicode type mapper is applied to the structure's fields.
         */
        public SCARD_READERSTATE() {
            super(Platform.isWindows() ? W32APITypeMapper.UNICODE : null);
        }
        @Override protected List<String> getFieldOrder() {
            return Arrays.asList("szReader", "pvUserData", "dwCurrentState", "dwEventState", "cbAtr", "rgbAtr");
        }
    }

    private static final int SCARD_S_SUCCESS                = 0x00000000;
    private static final int SCARD_E_CANCELLED              = 0x80100002;
    private static final int SCARD_E_INVALID_HANDLE         = 0x80100003;
    private static final int SCARD_E_UNKNOWN_READER         = 0x80100009;
    private static final int SCARD_E_TIMEOUT                = 0x8010000A;
    private static final int SCARD_E_NO_READERS_AVAILABLE   = 0x8010002E;
    private static final int SCARD_E_SERVICE_STOPPED        = 0x8010001E;

    private static final int SCARD_SCOPE_SYSTEM             = 0x00000002;
    private static final int SCARD_STATE_UNAWARE            = 0x00000000;
    private static final int SCARD_STATE_CHANGED            = 0x00000002;
    private static final int SCARD_STATE_PRESENT            = 0x00000020;
    /**
     * Size of rgbAtr, which sets the structure's total size; it has to agree with the native
     * record on each platform.
     */
    private static final int ATR_MAX                        = Platform.isWindows() ? 36 : 33;

    /**
     * Passed as the timeout, so a MacWatcher blocks until its reader's state changes.
     */
    private static final int INFINITE                       = -1;

    /**
     * Encodes reader names on non-Windows platforms and gives the byte lengths used to step
     * through the reader list.
     */
    private static final Charset CS                         = Charset.forName("UTF-8");

    private final Listener listener;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread supervisor;
    /**
     * Shared context, or null while none is established; watchers compare their snapshot against
     * it to notice that recoverContext replaced it.
     */
    private volatile Pointer hContext;

    /**
     * Holds the native name strings that the Windows states point to via szReader, so they stay
     * reachable as long as those states are in use.
     */
    private List<Memory> nameBuffers = Collections.emptyList();
    /**
     * One watcher per reader name; a watcher removes itself with remove(name, this), so a newer
     * watcher registered under the same name is not dropped.
     */
    private final Map<String, MacWatcher> macWatchers = new ConcurrentHashMap<>();
    /**
     * Cached pool, so every reader gets its own thread for an unbounded wait; daemon threads do
     * not keep the JVM alive.
     */
    private final ExecutorService macExec = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pcsc-mac-watcher");
        t.setDaemon(true);
        return t;
    });
    /**
     * Names last reported with a card present; emitAllOff uses it to send removals when no readers
     * are left.
     */
    private final Map<String, Boolean> lastPresent = new ConcurrentHashMap<>();

    public PcscPoller(Listener l) { this.listener = l; }

    /**
     * compareAndSet makes a second call while running a no-op; once stop() has cleared running,
     * start() launches a new supervisor.
     */
    public synchronized void start() {
        if (running.compareAndSet(false, true)) {
            supervisor = new Thread(this, "pcsc-supervisor");
            supervisor.setDaemon(true);
            supervisor.start();
        }
    }

    /**
     * running is cleared before SCardCancel so the woken loop sees false and breaks instead of
     * handling the cancelled result.
     */
    public synchronized void stop() {
        running.set(false);
        if (hContext != null) {
            try { PCSC.INSTANCE.SCardCancel(hContext); } catch (Throwable ignore) {}
        }
        stopAllMacWatchers();
    }

    @Override public void close() { stop(); }

    /**
     * The finally releases the context and watchers on every exit, including a loop that throws;
     * if no context can be established the thread just ends.
     */
    @Override public void run() {
        try {
            if (!establishContext()) return;
            if (Platform.isWindows()) windowsLoop(); else macLoop();
        } finally {
            releaseContext();
        }
    }
    private void windowsLoop() {
        String[] readers = listReaders(hContext);
        SCARD_READERSTATE[] states = buildStates(readers);
        // Zero makes the first pass rescan at once; the list it gets equals readers unless a
        // reader came or went in between.
        long lastRescan = 0;

        while (running.get()) {
            long now = System.currentTimeMillis();
            if (now - lastRescan >= 2000) {
                // A context that recoverContext could not establish again is retried here.
                if (hContext == null) establishContext();
                String[] nowList = listReaders(hContext);
                // Arrays.equals compares in order, so a reordered list also rebuilds the states,
                // which resets each to UNAWARE.
                if (!Arrays.equals(nowList, readers)) {
                    emitRemovedOff(readers, nowList);
                    readers = nowList;
                    states  = buildStates(readers);
                }
                lastRescan = now;
            }

            // With no readers there is nothing to wait on, so it idles in 250 ms steps until a
            // rescan finds one.
            if (states.length == 0) { sleep(250); continue; }

            for (SCARD_READERSTATE st : states) {
                // The previous call overwrote cbAtr with the ATR length (say 20), so it is reset
                // to the buffer capacity (36 on Windows) and written to native memory before each
                // wait.
                st.cbAtr = new DWORD(st.rgbAtr.length);
                st.write();
            }

            // Waits until a state changes, stop() cancels, or 2000 ms pass, so that the rescan above
            // sees a reader plugged in meanwhile. The running check below discards a cancelled result.
            int rc = PCSC.INSTANCE.SCardGetStatusChangeW(hContext, 2000, states, states.length);
            if (!running.get()) break;

            if (rc == SCARD_S_SUCCESS) {
                for (SCARD_READERSTATE st : states) {
                    if ((st.dwEventState.intValue() & SCARD_STATE_CHANGED) != 0) {
                        boolean present = (st.dwEventState.intValue() & SCARD_STATE_PRESENT) != 0;
                        // Only the first cbAtr bytes are the ATR; a zero length yields null.
                        byte[] atr = (st.cbAtr.intValue() > 0) ? Arrays.copyOf(st.rgbAtr, st.cbAtr.intValue()) : null;
                        fire(ptrToString(st.szReader), present, atr);
                        // Adopting the reported state as current makes the next wait block until
                        // something differs from it.
                        st.dwCurrentState = st.dwEventState;
                    }
                }
            } else if (rc == SCARD_E_TIMEOUT || rc == SCARD_E_CANCELLED) {
                // continue
            } else if (rc == SCARD_E_NO_READERS_AVAILABLE) {
                // Reports removal for every reader last seen with a card. The empty arrays make
                // the loop sleep until a rescan lists readers again and rebuilds their states.
                emitAllOff(); readers = new String[0]; states = new SCARD_READERSTATE[0]; sleep(250);
            } else if (rc == SCARD_E_UNKNOWN_READER) {
                // A reader disappeared mid-wait: the list and states are rebuilt first, then
                // removal is reported for each name dropped.
                String[] prev = readers;
                readers = listReaders(hContext);
                states  = buildStates(readers);
                emitRemovedOff(prev, readers);
            } else if (rc == SCARD_E_INVALID_HANDLE || rc == SCARD_E_SERVICE_STOPPED) {
                // recoverContext may leave hContext null; the rescan at the top of the loop then
                // retries establishing it.
                recoverContext();
                readers = listReaders(hContext);
                states  = buildStates(readers);
            } else {
                // Any other error backs off 100 ms before waiting again.
                sleep(100);
            }
        }
    }

    /**
     * One watcher thread per reader, each blocking on its own reader. This loop only diffs the
     * reader list, and starts a watcher for each listed reader that has none (it ended, or
     * recoverContext stopped them all).
     */
    private void macLoop() {
        // Starting empty means the first rescan starts a watcher for every listed reader.
        String[] readers = new String[0];
        long lastRescan = 0;

        while (running.get()) {
            long now = System.currentTimeMillis();
            if (now - lastRescan >= 2000) {
                String[] nowList;
                // Waits for a watcher's recoverContext, and retries a context it could not establish.
                synchronized (this) { if (hContext == null) establishContext(); nowList = listReaders(hContext); }
                HashSet<String> nowSet = new HashSet<>(Arrays.asList(nowList));
                // A reader that vanished has its watcher flagged to stop and a removal reported,
                // whether or not a card was last seen in it.
                for (String old : readers) {
                    if (!nowSet.contains(old)) {
                        stopMacWatcher(old);
                        emitOff(old);
                    }
                }
                // containsKey also catches watchers that ended and removed themselves, so those
                // readers get a new one.
                for (String nm : nowList) {
                    if (!macWatchers.containsKey(nm)) {
                        startMacWatcher(nm);
                    }
                }
                readers = nowList;
                lastRescan = now;
            }
            // The loop ticks every 200 ms but only rescans once 2000 ms have passed.
            sleep(200);
        }
        stopAllMacWatchers();
    }

    /**
     * Watches one reader; ctxSnap is the shared hContext at creation, and a mismatch later means
     * the context was recovered and this watcher must end.
     */
    private final class MacWatcher implements Runnable {
        final String name;
        final Memory nameMem;
        final SCARD_READERSTATE st;
        final Pointer ctxSnap;
        volatile boolean alive = true;

        /**
         * Both states start UNAWARE, so the first wait returns the current state at once and the
         * reader gets an initial report; nameMem keeps the name string referenced by st.szReader
         * alive.
         */
        MacWatcher(String name, Pointer ctx) {
            this.name = name;
            this.nameMem = cString(name);
            this.st = new SCARD_READERSTATE();
            this.st.szReader = nameMem;
            this.st.pvUserData = null;
            this.st.dwCurrentState = new DWORD(SCARD_STATE_UNAWARE);
            this.st.dwEventState   = new DWORD(SCARD_STATE_UNAWARE);
            this.st.cbAtr = new DWORD(st.rgbAtr.length);
            this.st.write();
            this.ctxSnap = ctx;
        }

        @Override public void run() {
            // pcsc-lite locks a context for a whole SCardGetStatusChange: each watcher waits on a
            // context of its own, so the other watchers and the rescan are not held up.
            PointerByReference own = new PointerByReference();
            try {
                if (PCSC.INSTANCE.SCardEstablishContext(SCARD_SCOPE_SYSTEM, null, null, own) != SCARD_S_SUCCESS) return;
                // Exits once recoverContext has replaced hContext.
                while (running.get() && alive && ctxSnap == hContext) {
                    // The previous wait set cbAtr to the ATR length; it is reset to the buffer
                    // capacity before each wait.
                    st.cbAtr = new DWORD(st.rgbAtr.length);
                    st.write();

                    // With an INFINITE timeout, shutdown() and stop() take effect only after this
                    // call returns on the reader's next state change or an error.
                    int rc = PCSC.INSTANCE.SCardGetStatusChange(own.getValue(), INFINITE, new SCARD_READERSTATE[]{ st }, 1);
                    if (!running.get() || ctxSnap != hContext || !alive) break;

                    if (rc == SCARD_S_SUCCESS) {
                        if ((st.dwEventState.intValue() & SCARD_STATE_CHANGED) != 0) {
                            boolean present = (st.dwEventState.intValue() & SCARD_STATE_PRESENT) != 0;
                            byte[] atr = (st.cbAtr.intValue() > 0) ? Arrays.copyOf(st.rgbAtr, st.cbAtr.intValue()) : null;
                            fire(name, present, atr);
                        }
                        // The current state is updated even without the changed bit, so the next
                        // wait compares against what the library last reported.
                        st.dwCurrentState = st.dwEventState;
                    } else if (rc == SCARD_E_TIMEOUT || rc == SCARD_E_CANCELLED) {
                        if (!running.get() || !alive) break;
                        // else continue
                    } else if (rc == SCARD_E_UNKNOWN_READER || rc == SCARD_E_NO_READERS_AVAILABLE) {
                        // The reader is gone; the watcher ends and macLoop's rescan decides
                        // whether to report removal or start a new one.
                        break;
                    } else if (rc == SCARD_E_INVALID_HANDLE || rc == SCARD_E_SERVICE_STOPPED) {
                        // Only the first watcher renews the context: the new one makes every other
                        // watcher's captured handle stale, so they exit as well, and macLoop's next
                        // rescan starts new watchers.
                        synchronized (PcscPoller.this) { if (ctxSnap == hContext) recoverContext(); }
                        break;
                    } else {
                        sleep(100);
                    }
                }
            } catch (Throwable ignore) {
            } finally {
                // Releases the watcher's own context on every exit; remove(name, this) leaves the
                // map alone if another watcher has taken this name.
                if (own.getValue() != null) PCSC.INSTANCE.SCardReleaseContext(own.getValue());
                macWatchers.remove(name, this);
            }
        }
        /**
         * Only sets a flag, read when the blocked wait returns.
         */
        void shutdown() { alive = false; }
    }

    /**
     * Refuses after stop(); the watcher captures the current hContext as its snapshot.
     */
    private void startMacWatcher(String name) {
        if (!running.get()) return;
        MacWatcher w = new MacWatcher(name, hContext);
        macWatchers.put(name, w);
        macExec.submit(w);
    }
    private void stopMacWatcher(String name) {
        MacWatcher w = macWatchers.remove(name);
        if (w != null) w.shutdown();
    }
    private void stopAllMacWatchers() {
        for (Map.Entry<String, MacWatcher> e : macWatchers.entrySet()) e.getValue().shutdown();
        macWatchers.clear();
    }

    /**
     * Returns false on an error code or any Throwable such as a failed library load, and changes
     * hContext only on success.
     */
    private boolean establishContext() {
        try {
            PointerByReference pRef = new PointerByReference();
            int rc = PCSC.INSTANCE.SCardEstablishContext(SCARD_SCOPE_SYSTEM, null, null, pRef);
            if (rc != SCARD_S_SUCCESS) return false;
            hContext = pRef.getValue();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
    /**
     * Also stops every watcher and drops the Windows name buffers, so a recovery from a watcher
     * makes macLoop start fresh watchers.
     */
    private void releaseContext() {
        try { stopAllMacWatchers(); } catch (Throwable ignore) {}
        if (hContext != null) {
            try { PCSC.INSTANCE.SCardReleaseContext(hContext); } catch (Throwable ignore) {}
            hContext = null;
        }
        nameBuffers = Collections.emptyList();
    }
    /**
     * Cancels first so waits on the old handle return, then releases it, pauses 150 ms and tries
     * once to establish a new context; on failure hContext stays null.
     */
    private void recoverContext() {
        try { PCSC.INSTANCE.SCardCancel(hContext); } catch (Throwable ignore) {}
        releaseContext();
        sleep(150);
        establishContext();
    }

    private static class ReadersSnapshot {
        final String[] names;
        ReadersSnapshot(String[] n) { names = n; }
    }
    private ReadersSnapshot listReadersSnap(Pointer ctx) {
        return new ReadersSnapshot(listReaders(ctx));
    }
    /**
     * Calls the library twice: once with no buffer to get the needed length, then to fill a buffer
     * of that size. The result is a multi-string of NUL-terminated names ending with an empty
     * name; any failure or zero length yields an empty array.
     */
    private String[] listReaders(Pointer ctx) {
        IntByReference cch = new IntByReference();

        if (Platform.isWindows()) {
            int rc = PCSC.INSTANCE.SCardListReadersW(ctx, null, null, cch);
            if (rc != SCARD_S_SUCCESS || cch.getValue() == 0) return new String[0];

            int chars = cch.getValue();
            // The Windows length counts wide characters, so it is multiplied by the character
            // width to get bytes.
            Memory mem = new Memory((long) chars * Native.WCHAR_SIZE);
            rc = PCSC.INSTANCE.SCardListReadersW(ctx, null, mem, cch);
            if (rc != SCARD_S_SUCCESS) return new String[0];

            ArrayList<String> out = new ArrayList<>();
            long off = 0;
            for (;;) {
                String s = wideStringAt(mem, off);
                // An empty name is the final terminator of the multi-string.
                if (s.length() == 0) break;
                out.add(s);
                off += ((long) s.length() + 1) * Native.WCHAR_SIZE;
            }
            return out.toArray(new String[0]);
        } else {
            int rc = PCSC.INSTANCE.SCardListReaders(ctx, null, null, cch);
            if (rc != SCARD_S_SUCCESS || cch.getValue() == 0) return new String[0];

            Memory mem = new Memory(cch.getValue());
            rc = PCSC.INSTANCE.SCardListReaders(ctx, null, mem, cch);
            if (rc != SCARD_S_SUCCESS) return new String[0];

            ArrayList<String> out = new ArrayList<>();
            long off = 0;
            for (;;) {
                String s = mem.getString(off);
                if (s == null || s.length() == 0) break;
                out.add(s);
                // Steps over the name's UTF-8 bytes plus its NUL; for a five-byte name "ACS 1" at
                // offset 0 the next name starts at 6.
                off += (long) s.getBytes(CS).length + 1;
            }
            return out.toArray(new String[0]);
        }
    }

    /**
     * Builds the array passed to SCardGetStatusChangeW, every entry UNAWARE with a full-size ATR
     * buffer; an empty or null list yields an empty array and clears nameBuffers.
     */
    private SCARD_READERSTATE[] buildStates(String[] readers) {
        if (readers == null || readers.length == 0) {
            nameBuffers = Collections.emptyList();
            return new SCARD_READERSTATE[0];
        }
        SCARD_READERSTATE template = new SCARD_READERSTATE();
        // Structure.toArray allocates the elements in one contiguous native block, as an array
        // argument to the native call requires.
        SCARD_READERSTATE[] states = (SCARD_READERSTATE[]) template.toArray(readers.length);
        ArrayList<Memory> keep = new ArrayList<>(readers.length);
        for (int i = 0; i < readers.length; i++) {
            Memory name = cString(readers[i]);
            keep.add(name);
            states[i].szReader      = name;
            states[i].pvUserData    = null;
            states[i].dwCurrentState= new DWORD(SCARD_STATE_UNAWARE);
            states[i].dwEventState  = new DWORD(SCARD_STATE_UNAWARE);
            states[i].cbAtr         = new DWORD(states[i].rgbAtr.length);
            states[i].write();
        }
        nameBuffers = keep;
        return states;
    }

    /**
     * Swallows interruption, so callers just continue their loop.
     */
    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
    /**
     * Reads 16-bit units from off until a zero unit and returns them as a string, empty if the
     * first unit is zero.
     */
    private static String wideStringAt(Pointer p, long off) {
        StringBuilder sb = new StringBuilder(64);
        for (;;) {
            char c = (char) p.getShort(off);
            if (c == '\0') break;
            sb.append(c);
            off += Native.WCHAR_SIZE;
        }
        return sb.toString();
    }
    /**
     * Windows names are wide strings; elsewhere they are read as C strings; a null pointer yields
     * null.
     */
    private static String ptrToString(Pointer p) {
        if (p == null) return null;
        return Platform.isWindows() ? wideStringAt(p, 0) : p.getString(0);
    }
    /**
     * Returns a NUL-terminated native copy: UTF-16 units on Windows, UTF-8 bytes elsewhere.
     */
    private static Memory cString(String s) {
        if (Platform.isWindows()) {
            char[] w = (s + "\0").toCharArray();
            Memory m = new Memory((long) w.length * Native.WCHAR_SIZE);
            long off = 0;
            for (char c : w) { m.setShort(off, (short) c); off += Native.WCHAR_SIZE; }
            return m;
        } else {
            byte[] bytes = (s + "\0").getBytes(CS);
            Memory m = new Memory(bytes.length);
            m.write(0, bytes, 0, bytes.length);
            return m;
        }
    }

    /**
     * Listener exceptions are swallowed so a failing listener cannot stop a polling thread;
     * lastPresent is then updated to match the event.
     */
    private void fire(String name, boolean present, byte[] atr) {
        if (listener != null) {
            try { listener.onChange(name, present, atr); } catch (Throwable ignore) {}
        }
        if (name != null) {
            if (present) lastPresent.put(name, Boolean.TRUE);
            else lastPresent.remove(name);
        }
    }
    /**
     * Reports removal unconditionally and forgets the reader in lastPresent.
     */
    private void emitOff(String reader) {
        if (reader == null) return;
        if (listener != null) {
            try { listener.onChange(reader, false, null); } catch (Throwable ignore) {}
        }
        lastPresent.remove(reader);
    }
    private void emitAllOff() {
        // Iterates over a copy because emitOff removes keys from lastPresent.
        for (String r : new ArrayList<>(lastPresent.keySet())) {
            emitOff(r);
        }
    }
    /**
     * Reports removal for each name in prev that is not in now.
     */
    private void emitRemovedOff(String[] prev, String[] now) {
        HashSet<String> nowSet = new HashSet<>(Arrays.asList(now));
        for (String p : prev) if (!nowSet.contains(p)) emitOff(p);
    }

    /**
     * Prints every event until Enter is pressed, then stops and pauses 300 ms while the daemon
     * threads wind down.
     */
    public static void main(String[] args) throws Exception {
        PcscPoller p = new PcscPoller((reader, present, atr) ->
                System.out.printf("onChange %-30s %s %s%n",
                        reader, (present ? "INS" : "REM"), atr == null ? "" : bytesToHex(atr))
        );
        p.start();
        System.out.println("Polling... press Enter to stop");
        System.in.read();
        p.stop();
        Thread.sleep(300);
    }

    /**
     * Two uppercase hex digits per byte; Formatter treats a negative byte as unsigned, so (byte)
     * 0xFF prints "FF".
     */
    private static String bytesToHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
