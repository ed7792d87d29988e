/*
 * Discovers PC/SC readers, keeps one TerminalInfo per reader name and forwards every state change
 * to the controller given by setClassControle. scan lists readers through javax.smartcardio and
 * adds the new ones. When forced, or when listing fails, it first resets the provider's PC/SC
 * context by reflection. The first scan also starts a PcscPoller whose callbacks find or create
 * the TerminalInfo by name and apply the reported presence. Names are matched trimmed and ignoring
 * case everywhere, so scan and poller share entries.
 */
package edp.gie.fsv.client;

import com.sun.jna.Platform;

import edp.gie.fsv.jna.GestionnaireFsv;
import edp.gie.fsv.pcsc.PcscPoller;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

public class TerminalSurveillance implements TerminalSurveillanceImpl {

	// Read and extended by the scans, the callers and the poller's thread.
	private List<TerminalInfo> listeTerminal = new CopyOnWriteArrayList<TerminalInfo>();
	private TerminalSurveillanceImpl clControle = null;
	private Boolean traitementEncours;
	private PcscPoller poller;
	// uniqueId of the latest scan, for the readers that the poller finds afterwards.
	private volatile String uniqueIdScan;

	public TerminalSurveillance(boolean traitementEncours) {
		this.setTraitementEncours(traitementEncours);
	} // fin constructeur

	public TerminalSurveillance scan(String uniqueId, GestionnaireFsv gestionnaireFsv, boolean forcage) {
		TerminalFactory factoryPcsc = null;
		this.uniqueIdScan = uniqueId;
		try {
			// On Mac the provider is pointed at the system PCSC framework before the PC/SC factory
			// is requested.
			if (Platform.isMac()) {
				System.setProperty("sun.security.smartcardio.library",
				"/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
				factoryPcsc = TerminalFactory.getInstance("PC/SC", null);
			} else
				factoryPcsc = TerminalFactory.getDefault();
			if (forcage) {
				this.rechargePCSC(uniqueId, gestionnaireFsv, factoryPcsc);
			} else {
				try {
					this.gereTerminal(uniqueId, factoryPcsc.terminals().list(), gestionnaireFsv);
				} catch (CardException e) {
					this.rechargePCSC(uniqueId, gestionnaireFsv, factoryPcsc);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The poller is created once per instance; later scans only change uniqueIdScan.
		if (poller == null) {
			final TerminalSurveillance self = this; // utilise dans l'interface
			poller = new PcscPoller(new PcscPoller.Listener() {
				@Override
				public void onChange(String reader, boolean present, byte[] atr) {
					System.out.println("	onChange" + reader + "	" + (present ? "o" : "n") + "	" + (atr != null ? toHex(atr) : "null"));
					// Chercher la TerminalInfo correspondante
				    TerminalInfo ti = null;
				    try {			
				        for (int i=0; i<listeTerminal.size(); i++) {
				            TerminalInfo t = listeTerminal.get(i);
				            if (t.getName().trim().equalsIgnoreCase(reader.trim())) { ti = t; break; }
				       }
				        // Unknown reader: a CardTerminal of that name is looked up in a fresh
				        // factory, and if the lookup fails ct stays null.
				        if(ti == null){
				        	CardTerminal ct = null;
				        	try{			
								TerminalFactory tf = Platform.isMac() ?
								        TerminalFactory.getInstance("PC/SC", null) :
								        TerminalFactory.getDefault();
								List<CardTerminal> list = tf.terminals().list();
								for (int i=0; i<list.size(); i++) {
									CardTerminal c = list.get(i);
				            		if (c.getName().trim().equalsIgnoreCase(reader.trim())) { ct = c; break; }
				       			}
				        	} catch (Exception e){
				        	}
				            ti = new TerminalInfo(uniqueIdScan, self, ct, gestionnaireFsv);
				            // Keeps the poller's exact reader name rather than the terminal's.
				            ti.setName(reader);
				            listeTerminal.add(ti);
				        }
				        // Appliquer le changement
				        ti.updateFromPoller(present, atr);
				     } catch (Throwable e) {
				     }
				}
			});
			poller.start();
		}
		return this;
	} // fin scan
	
	/**
	 * Writes two uppercase hex digits per byte, high nibble first; example: byte 0x3B (59) gives
	 * nibbles 3 and 11, so "3b", which is uppercased to "3B".
	 */
	private static String toHex(byte[] b) {
	    if (b == null) return "null";
	    StringBuilder sb = new StringBuilder(b.length * 2);
	    for (byte x : b)
	        sb.append(Character.forDigit((x >>> 4) & 0x0F, 16))
	          .append(Character.forDigit(x & 0x0F, 16));
	          return sb.toString().toUpperCase();
	}

	private void rechargePCSC(String uniqueId, GestionnaireFsv gestionnaireFsv, TerminalFactory factoryPcsc)
			throws ClassNotFoundException, NoSuchFieldException, SecurityException, NoSuchMethodException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Effacement du MAP
		Class<?> pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
		Field contextId = pcscterminal.getDeclaredField("contextId");
		contextId.setAccessible(true);
		// Reads a static field; zero means no context was set, so the reset is skipped and only
		// the listing runs.
		long oldContext = contextId.getLong(pcscterminal);
		if (oldContext != 0) {
			Class<?> pcsc = Class.forName("sun.security.smartcardio.PCSC");
			Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", int.class);
			SCardEstablishContext.setAccessible(true);
			Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
			SCARD_SCOPE_USER.setAccessible(true);
			// Establishes a new user-scope context and stores its id in place of the old one.
			long newId = (long) SCardEstablishContext.invoke(pcsc, SCARD_SCOPE_USER.getInt(pcsc));
			contextId.setLong(pcscterminal, newId);
			TerminalFactory factory = TerminalFactory.getDefault();
			CardTerminals terminals = factory.terminals();
			// javax.smartcardio.CardTerminals.terminals (sun.security.smartcardio.PCSCTerminals)
			Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
			fieldTerminals.setAccessible(true);

			Class<?> classMap = Class.forName("java.util.Map");
			Method clearMap = classMap.getDeclaredMethod("clear");
			// Empties the map held in the terminals field of the default factory's CardTerminals,
			// through Map.clear.
			clearMap.invoke(fieldTerminals.get(terminals));
		}
		// Recherche du PCSC
		try {
			// Listing goes through the factory passed in, not the default one fetched above; a
			// CardException here is only reported as no PC/SC reader.
			this.gereTerminal(uniqueId, factoryPcsc.terminals().list(), gestionnaireFsv);
		} catch (CardException e1) {
			System.out.println("Aucun Lecteur PCSC");
		}
	}

	private void gereTerminal(String uniqueId, List<CardTerminal> terminals, GestionnaireFsv gestionnaireFsv) {		
		
		// A null list adds nothing.
		if (terminals instanceof List) {
			for (CardTerminal terminal : terminals) {
				boolean existeTerminal = false;
				for (TerminalInfo term : this.listeTerminal) {
					// An existing entry only gets the new unique id, so its cached card state
					// stays.
					if (term.getName().trim().equalsIgnoreCase(terminal.getName().trim())) {
						term.setUniqueId(uniqueId);
						existeTerminal = true;
						break;
					}

				}
				if (!existeTerminal)
					this.ajouteTerminal(uniqueId, terminal, gestionnaireFsv);
			}
		}

	}

	public TerminalInfo ajouteTerminal(String uniqueId, CardTerminal terminal, GestionnaireFsv gestionnaireFsv) {
		// The constructor already fires stateChange with active true, before the entry joins the
		// list.
		TerminalInfo termInfo = new TerminalInfo(uniqueId, this, terminal, gestionnaireFsv);

		System.out.println("	Ajout terminal " + terminal.getName());
		this.listeTerminal.add(termInfo);
		return termInfo;
	}

	@Override
	public void stateChange(String uniqueId, TerminalInfo terminalInfo, boolean etatCarte) {
		// Without a controller, events are dropped.
		if (this.clControle instanceof TerminalSurveillanceImpl) {
			clControle.stateChange(uniqueId, terminalInfo, etatCarte);
		}
	}

	public List<TerminalInfo> getListeTerminal() {
		return listeTerminal;
	}

	public TerminalSurveillance setClassControle(TerminalSurveillanceImpl clControle) {
		this.clControle = clControle;
		return this;
	}

	public Boolean getTraitementEncours() {
		// True when either this instance's flag or the manager's global flag is set.
		if (this.traitementEncours || GestionnaireFsv.isTraitementEncours())
			return true;
		return false;
	}

	public void setTraitementEncours(Boolean traitementEncours) {
		this.traitementEncours = traitementEncours;
	}

} // fin classe principale
