/*
 * Runs a local socket server and hands each accepted connection to its own ClientHandler thread,
 * all sharing one GestionnaireFsv. main detects the OS into the static osSys and makes sure the
 * per-user folders exist. It then either starts the server thread, in dev mode or when the third
 * argument is "auto", or writes a default conf.ini and, on Windows, relaunches Java through cmd
 * with "auto" added. The static fields osSys, fichierGalss, FICHIER_VITALE_FD and apiIsOk are
 * shared with majMenu and majConfigClient, so main must set them before those methods run.
 */
package edp.socket;

import edp.gie.fsv.jna.GestionnaireFsv;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ImageIcon;

import mvc.outil.Elevator;

/**
 * Runnable so that the blocking accept loop runs on a thread started from main, not on the main
 * thread.
 */
public class FsvServeur implements Runnable {
	private GestionnaireFsv gestionnaireFsv;
	/**
	 * Static although the constructor assigns it, so majMenu reads the value given to the most
	 * recently built instance.
	 */
	private static boolean modeDev;
	private int portNumber;
	private String localisationApi = null;
		/**
		 * Set to true by majConfigClient outside Windows, when the galss.ini file already exists,
		 * or when the installer exits with code 0.
		 */
		public static Boolean apiIsOk = false;
		public static String fichierGalss;
		public static String serveurName = null;
		public static Integer osSys = 0;
		public static final int OS_WINDOW =1;
		public static final int OS_MAC=2;
		public static final int OS_LINUX=3;
		/**
		 * Loop flag for waitForClients: while it stays true the server keeps accepting
		 * connections.
		 */
		public static Boolean CONTINUE = true;
		public static final String LG_PORT_NUMBER="portNumber=";
		public static final String LG_SERVER_NAME="serveurName=";
		private static final String CONF_INI = "conf.ini";
		/**
		 * Points to conf.ini in the user's property folder; main sets it before any server thread
		 * starts, and majMenu reads it.
		 */
		public static File FICHIER_VITALE_FD = null;
		public static String USER_HOME;
		public static String NOM_REP_PROP=".vitalOnline";

	public void run() {
		System.out.println("\n\nInitialisation de la communication serveur \n\tPort local :" + portNumber +"\n");
		try {
			URL url=null;
			
			// Built before the socket is bound, with a null URL, so that every ClientHandler
			// created later shares this single instance.
			gestionnaireFsv= new GestionnaireFsv(url, false, this);
			ServerSocket serverSocket = null;
			// A port already in use raises BindException, caught below; the tray menu and the
			// accept loop are then never reached.
			serverSocket = new ServerSocket(portNumber);
			System.out.println("Attente client sur le port de communication " + serverSocket.getLocalPort() + "\t" + serverSocket.getLocalSocketAddress());
			waitForClients(serverSocket);
		}catch (BindException e) {
			System.out.println("Serveur Galss deja lancé, ou port utilisé");
		} catch (SocketException e) {
			System.out.println("SocketException caught when trying to listen on port "
					+ portNumber +" or listening for a connection");
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println("Exception caught when trying to listen on port "
					+ portNumber + " or listening for a connection");
			System.out.println(e.getMessage());
		}

	}

	/**
	 * With more than three arguments, args[3] becomes the API location: for
	 * {"8081","x","auto","/lib"} it is "/lib". Otherwise it stays null.
	 */
	public FsvServeur(boolean modeDeveloppement, int portNumber, String[] args) {
		super();
		this.modeDev = modeDeveloppement;
		this.portNumber = portNumber;

		if (args.length > 3) {
			setLocalisationApi(args[3]);
		} else {
			setLocalisationApi(null);
		}
	}

	/**
	 * @throws IOException
	 * 
	 */
	public static void main(String[] args) throws IOException {
		 int portNumber;
		// Any failure, including a missing first argument, falls back to port 8081.
		try {portNumber = Integer.parseInt(args[0]);}catch (Exception e) {portNumber=8081;}
				

		Properties p = System.getProperties();
		// Tested in order win, mac, lin; an OS name matching none of them leaves osSys at 0, which
		// reaches the default branch of the switch below.
		if (p.getProperty("os.name").toLowerCase().indexOf("win") !=-1) {
			osSys=OS_WINDOW;
		}else if (p.getProperty("os.name").toLowerCase().indexOf("mac") !=-1) {
			osSys=OS_MAC;
		}else if (p.getProperty("os.name").toLowerCase().indexOf("lin") !=-1) {
			osSys=OS_LINUX;
		}
		String sep = p.getProperty("file.separator");
		String dir = p.getProperty("user.dir");
		String gui="\"";
		
		USER_HOME = p.getProperty("user.home");
		// mkdir creates only this last level, under the user's home; conf.ini lives here on every
		// OS.
		File homeUser = new File(USER_HOME+sep+NOM_REP_PROP);
		if (!homeUser.exists())
			homeUser.mkdir();
	
		String OS = (System.getProperty("os.name")).toUpperCase();
		String workingDirectory;
        // A separate OS test picks the base application-data folder: the AppData variable on
        // Windows, ~/opt on Linux, and ~/Library/Application Support for anything else.
        if (OS.contains("WIN")) {
            workingDirectory = System.getenv("AppData");
        }else if (OS.contains("LINUX")) {
        	workingDirectory = System.getProperty("user.home");
        	workingDirectory = workingDirectory + "/opt";
        }else {
             System.out.println("OS NAME="+OS );
             workingDirectory = System.getProperty("user.home");
             workingDirectory = workingDirectory + "/Library/Application Support";
        }
        workingDirectory = workingDirectory+sep+"VitalOnline";
        File homeUsertmp = new File(workingDirectory);
        if (!homeUsertmp.exists())
        	homeUsertmp.mkdir();
      
        
		String lanceur= p.getProperty("java.home")+sep+"bin"+sep+"java";

		// The three known OS values share one branch; only osSys 0 reaches the "not supported"
		// message.
		switch (osSys) {
		case OS_WINDOW:
		case OS_MAC:
		case OS_LINUX: 
			boolean modeDev;
			String strFichierIni;
			// Quoted java launcher, wsFsv.jar from the working directory, the current command,
			// "auto", then every argument; base is the quoted FsvServeur.exe followed by the same
			// arguments.
			String lgCommand = gui+lanceur+gui + " -classpath "+gui+dir+sep+"wsFsv.jar"+gui+" "+ p.getProperty("sun.java.command")+" auto";
			String base=gui+dir+sep+"FsvServeur.exe"+gui+" ";
			

			for (int index=0; index<args.length; index++) {
				lgCommand += " "+args[index];
				base += " "+ args[index];
			}
			
			if (osSys==OS_WINDOW) {
				// On Windows, dev mode means "mesdev" appears anywhere in the lowercased command;
				// other OSes always run with modeDev false.
				modeDev=lgCommand.toLowerCase().indexOf("mesdev") != -1;
				strFichierIni = homeUser+sep+CONF_INI;
				
				if (!modeDev) {
					Runtime rt = Runtime.getRuntime();
					try {
						// Registers a task that runs base at each logon; its inner quotes are
						// escaped as \" so they survive inside the quoted /tr argument, and any
						// failure is ignored.
						String str = "cmd /c SCHTASKS /Create /TN VitalOnlineServeur /SC onlogon /tr \""+base.replace("\"", "\\\"")+"\"";
						rt.exec(str);
					}catch (Exception e) {

					}
				}
			}else {
				strFichierIni = homeUser+sep+CONF_INI;
				modeDev = false;
				
			}
			FICHIER_VITALE_FD = new File(strFichierIni);
			// Either start the server now, or fall through to bootstrap the configuration and
			// relaunch.
			if (modeDev|| (args.length>2 && args[2].equals("auto"))) {
				// conf.ini is read only outside dev mode, and later lines override earlier ones.
				// The port value is not trimmed: "portNumber=9000" gives 9000, but "portNumber=
				// 9000" fails to parse and silently keeps the port from the command line.
				if (!modeDev 
						&& FICHIER_VITALE_FD.exists()) {
					String sCurrentLine;
					List <String> ligneFichier = new ArrayList<String>();
					BufferedReader br = new BufferedReader(new FileReader(strFichierIni));
					while ((sCurrentLine = br.readLine()) != null){
						ligneFichier.add(sCurrentLine );
						if (sCurrentLine.startsWith(LG_SERVER_NAME)) serveurName = sCurrentLine.substring(LG_SERVER_NAME.length()).trim();
						if (sCurrentLine.startsWith(LG_PORT_NUMBER)){
							 try {portNumber = Integer.valueOf(sCurrentLine.substring(LG_PORT_NUMBER.length()));} catch (Exception e) {
								 
							 }
						}
					}
					br.close();
				}
			
					System.out.println("Démarrage serveur");
					Thread th = new Thread(new FsvServeur(modeDev, portNumber,args));
					// Non-daemon, so the JVM keeps running after main returns.
					th.setDaemon(false);
					th.start();

			}else {
				// Writes the default file only when it is absent, so a user's edits are never
				// overwritten; each line ends with CRLF.
				if (!FICHIER_VITALE_FD.exists()) {
					try {
						FileOutputStream fOut = new FileOutputStream(FICHIER_VITALE_FD);
						String line = LG_PORT_NUMBER+String.valueOf(portNumber)+"\r\n";
						fOut.write(line.getBytes());
						line = LG_SERVER_NAME+"https://serveur-fse.example/fse\r\n";
						fOut.write(line.getBytes());

						fOut.close();
						}catch (Exception e) {
							e.printStackTrace();
						}
						
				}
				System.out.println(lgCommand);
				System.out.println(osSys);

				// Only Windows relaunches here; on Mac or Linux without "auto", main ends without
				// starting a server.
				if (osSys==OS_WINDOW) {
					String[] lance ={"cmd","/C",lgCommand};

					Runtime.getRuntime().exec(lance);
				}
			}
			
			break;
		default:
			System.out.println("OS NON Supporte:"+p.getProperty("os.name")+"\t("+osSys+")");
		}
		
	}

	/**
	 * Uses osSys, so main must run first. Outside Windows it only sets apiIsOk. On Windows it
	 * downloads and unpacks the kit zip into c:/ when c:/fsvgie is missing, then runs the MSI
	 * installer if galss.ini is not a file.
	 */
	public static void majConfigClient(String urlBaseServeur) throws IOException {

		String INPUT_FOLDER;
		String OUTPUT_FOLDER;
        
		if (osSys==OS_WINDOW) {
			INPUT_FOLDER = "c:/fsvgie";
			OUTPUT_FOLDER="c:/";
		
		
		System.out.println("Controle de la configuration du systeme");
		File folder = new File(INPUT_FOLDER);
		if ( !folder.exists()) {
			  byte[] buffer = new byte[1024];
			  File zipFile = ClientHandler.getRessource(urlBaseServeur+"kit/fsvgie.zip");
			  ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			  // The trailing separator makes the prefix test below reject sibling folders whose
			  // names merely begin with the same text.
			  String outputPath = new File(OUTPUT_FOLDER).getCanonicalPath();
			  if (!outputPath.endsWith(File.separator)) {
				  outputPath += File.separator;
			  }
			  ZipEntry ze = zis.getNextEntry();
			  while(ze instanceof ZipEntry){
			     String fileName = ze.getName();
			     File newFile = new File(OUTPUT_FOLDER+fileName);
			     // An entry whose canonical path leaves the output folder, such as "../x", aborts
			     // the extraction with an IOException; files already written stay on disk.
			     if (!newFile.getCanonicalPath().startsWith(outputPath)) {
			    	 zis.close();
			    	 throw new IOException("Entrée zip hors du dossier de destination : " + fileName);
			     }
			     //create directories for sub directories in zip
			     new File(newFile.getParent()).mkdirs();
			     // Directory entries only get their parent folders created; file entries are
			     // copied in 1024-byte chunks until read returns 0 or less.
			     if(!ze.isDirectory()) {
			    	 FileOutputStream fos = new FileOutputStream(newFile);             
				     int len;
				     while ((len = zis.read(buffer)) > 0) {
				      fos.write(buffer, 0, len);
				     }
				     fos.close();
			     }
			     ze = zis.getNextEntry();
			    }
			    //close this ZipEntry
			    zis.closeEntry();
			    zis.close();
		      
		}
		
		fichierGalss = "c:/windows/galss.ini";
		if (!new File(fichierGalss).isFile()) {
			try {
				File file = ClientHandler.getRessource(urlBaseServeur+"kit/galss-3.36.01.msi");
				String []cmd ={"cmd","/C","msiexec /i "+"\""+file.getAbsolutePath()+"\""};

				Process pf=Runtime.getRuntime().exec(cmd);
				// Blocks until the installer exits; any other exit code leaves apiIsOk false, and
				// exceptions are only logged.
				int iRet = pf.waitFor();
				if (iRet==0) {
					apiIsOk=true;
				}
				
			} catch (Exception e) {
				System.out.println(e.toString());
				e.printStackTrace();
			}
			 
			 System.out.println("Serveur lancé");
		}else {
			apiIsOk=true;
		}
		}else {
			apiIsOk=true;
		}
	}

	/**
	 * Does nothing when the system tray is unsupported or modeDev is true. Otherwise Windows gets
	 * three or four items and Mac one item, and every supported OS gets the quit item. On Windows
	 * it needs FICHIER_VITALE_FD to be set, and main does that before the server thread starts.
	 */
	public static void majMenu() {
		try {
			if (!SystemTray.isSupported()) {
				System.out.println("System mode tray non possible");
				return;
			} else {
				if (!modeDev) {
					// Create a popup menu components
					final PopupMenu popup = new PopupMenu();
					final TrayIcon trayIcon = new TrayIcon(createImage("/WebContent/images/fsvLocal.gif", "tray icon"));
					final SystemTray tray = SystemTray.getSystemTray();
					if (osSys == OS_WINDOW) {
						MenuItem menuConfig = new MenuItem("Configuration SESAM VITALE");

						popup.add(menuConfig);
						menuConfig.addActionListener(new ActionListener() {

							public void actionPerformed(ActionEvent e) {

								String versionOs = System.getProperties().getProperty("os.version");
								try {
									// os.version is parsed as a float: "10.0" gives 10.0, which is
									// above 5.2, so the file opens through Elevator as
									// administrator. A value that does not parse falls into the
									// silent catch.
									if (Float.valueOf(versionOs) <= 5.2) {
										String[] cmd = { "cmd", "/C", "notepad \"" + new File(fichierGalss).getAbsolutePath() + "\"" };
										try {

											Runtime.getRuntime().exec(cmd);
										} catch (IOException e1) {
										}
									} else {

										Elevator.executeAsAdministrator("notepad.exe", "c:\\windows\\galss.ini");
									}
								}catch (Exception e1) {
								}
							}

						});
						// Checked once, when the menu is built; a file created later adds no item.
						if (FICHIER_VITALE_FD.exists()) {
							MenuItem menuVtl = new MenuItem("Configuration VitalOnline");

							popup.add(menuVtl);
							menuVtl.addActionListener(new ActionListener() {

								public void actionPerformed(ActionEvent e) {

									String[] cmd = { "cmd", "/C", "notepad \"" + FICHIER_VITALE_FD.getAbsolutePath() + "\"" };
									try {

										Runtime.getRuntime().exec(cmd);
									} catch (IOException e1) {
									}
								}

							});
						}
						MenuItem menuGalss = new MenuItem("Supprimer le galss en mémoire");

						popup.add(menuGalss);
						menuGalss.addActionListener(new ActionListener() {

							public void actionPerformed(ActionEvent e) {

								String versionOs = System.getProperties().getProperty("os.version");
								try {
									if (Float.valueOf(versionOs) <= 5.2) {
										String[] cmd = { "cmd", "/C", "taskkill /IM galsvw32.exe" };
										try {

											Runtime.getRuntime().exec(cmd);
										} catch (IOException e1) {
										}
									} else {

										Elevator.executeAsAdministrator("taskkill.exe", "/F /IM galsvw32.exe");
									}
								} catch (Exception e1) {
								}
							}

						});
					}
					if (osSys == OS_MAC) {
						MenuItem menuGalss = new MenuItem("Supprimer le galss en mémoire");

						popup.add(menuGalss);
						menuGalss.addActionListener(new ActionListener() {

							public void actionPerformed(ActionEvent e) {
								try {
									Runtime.getRuntime().exec("killall galsvosx");
								} catch (IOException e1) {
								}
							}

						});
					}

					MenuItem exitItem = new MenuItem("Quitter l'application");
					exitItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Removes the icon before exiting, so it does not linger in the tray.
							tray.remove(trayIcon);
							System.exit(0);
						}
					});
					popup.add(exitItem);
					trayIcon.setPopupMenu(popup);

					try {
						tray.add(trayIcon);
					} catch (AWTException e1) {
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * The tray appears only after the port is bound. Each accepted socket gets its own thread, and
	 * an accept error is printed while the loop goes on.
	 */
	private void waitForClients(ServerSocket serverSocket) {
		majMenu();
		while (CONTINUE) {
			try {
				Socket socket = null;
				socket = serverSocket.accept();
				Thread th = new Thread(new ClientHandler(socket, gestionnaireFsv));
				th.start();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Image createImage(String path, String description) {
		// Looked up through ClientHandler's class; the leading slash makes the path relative to
		// the classpath root, and a missing resource returns null after a log line.
		URL imageURL = ClientHandler.class.getResource(path);

		if (imageURL == null) {
			System.err.println("Resource not found: " + path);
			return null;
		} else {
			return (new ImageIcon(imageURL, description)).getImage();
		}
	}

	public String getLocalisationApi() {
		return localisationApi;
	}

	public void setLocalisationApi(String localisationApi) {
		this.localisationApi = localisationApi;
	}

    public static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Reads the whole file in 8192-byte blocks through a DigestInputStream, then hex-encodes the
     * 16 MD5 bytes into 32 uppercase characters.
     */
    public static String calcMD5(String fichier) throws Exception {

        byte[] buffer = new byte[8192];
        MessageDigest md = MessageDigest.getInstance("MD5");
        
        DigestInputStream dis = new DigestInputStream(new FileInputStream(new File(fichier)), md);
        try {
          while (dis.read(buffer) != -1);
        } finally {
          dis.close();
        }
        byte[] bytes = md.digest();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // The mask turns the signed byte into 0 to 255: byte 0xA7 gives v=167, whose high
            // nibble 10 maps to 'A' and low nibble 7 to '7'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
      }
	
}
