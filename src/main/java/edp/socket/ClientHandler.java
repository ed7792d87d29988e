/*
 * Serves one HTTP exchange per accepted socket, using a shared GestionnaireFsv. run reads the
 * request byte by byte until 250 ms pass with no data. It turns the header lines into an InfoHttp
 * and loads query, form or multipart fields into that object's map of MessageHttp entries. The
 * path then picks a route. A "/wsLocal" request whose "cook" field holds a JSESSIONID runs a named
 * manager function through traiteAppelClientLocal when the method is GET, and the reply is a GIF
 * image with CORS headers. A "/wsFsv" request hands its "xml" field to traiteAppelClientFsv, which
 * uses getCookie to follow the session, and the annotated XML comes back.
 */
package edp.socket;

import edp.gie.fsv.jna.FluxFsvRetour;
import edp.gie.fsv.jna.GestionnaireFsv;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import mvc.outil.xml.XmlDocument;
import mvc.system.MoteurDeBase;
import mvc.system.StringBuilderCustom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One instance handles one connection and is meant to be run on its own thread; the constructor
 * marks the shared manager as socket-driven and distant before run is called.
 */
public class ClientHandler implements Runnable {

	/**
	 * Path of the GIF sent as the body of every "/wsLocal" reply; it is first looked up through
	 * getRessource and then under two fixed drive-letter directories.
	 */
	private final static String IMG_RETOUR="/WebContent/images/fsvLocal.gif";
	private Socket clientSocket;
	private GestionnaireFsv gestionnaireFsv;
	/**
	 * Static and false, so every trace print in this class is skipped unless the value is changed
	 * here.
	 */
	private static boolean debug=false;
	/**
	 * Set from the "uniqueId" field (empty string when absent) and passed to every manager call
	 * made for this request; the outer failure path in run removes it from the manager.
	 */
	private String uniqueId;
	
	/**
	 * Flips socketUse and distant on the shared manager as soon as a handler is built;
	 * traiteAppelClientLocal later sets socketUse back to false for local calls.
	 */
	public ClientHandler(Socket clientSocket,GestionnaireFsv gestionnaireFsv)
	{
		this.clientSocket = clientSocket;
		this.gestionnaireFsv=gestionnaireFsv;
		this.gestionnaireFsv.setSocketUse(true);
		this.gestionnaireFsv.setDistant(true);
		uniqueId=null;
	}
	
	@Override
	public void run() {
		int i;
		int pos;
		long t;
		long t1;
		StringBuilder retour;
		MessageHttp mesFonction;
		MessageHttp mesCook;
		List<String> headerHttp;
		InfoHttp infoHttp;
		boolean headerClose;
		ArrayList<String> listElement;
		String headerValues;
		String urlBaseServeur;
		// These start as null so the closing block at the end of run can run even when opening the
		// socket streams failed; a null out then throws there and is swallowed.
		PrintWriter out=null;
		DataInputStream dis=null;
		OutputStream outStream=null;
		
		// Cleared at the start of each run so a value from an earlier request on this object
		// cannot leak into this one.
		uniqueId=null;
		try {
			
			outStream= clientSocket.getOutputStream();
			// Autoflush makes each println reach the socket at once, which matters later when raw
			// image bytes are written straight to outStream after the headers; println ends lines
			// with the platform line separator.
			out = new PrintWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8), true);
			dis=new DataInputStream(clientSocket.getInputStream());
			retour=new StringBuilder();
			headerHttp=new ArrayList<String>();
			infoHttp=new InfoHttp();
			headerClose=false;
			// t holds the time of the last byte received and t1 the current time, so the outer
			// loop ends once 250 ms pass with no new byte. Example: the last byte arrives at 1000
			// ms and the loop stops on the first poll at 1250 ms or later. A client that sends
			// nothing is also dropped after 250 ms.
			t=new Date().getTime();
			t1=t;
			if (debug) System.out.println("Récépetion Flux ");
			while (t1-t<250){
				// available() is polled in a busy loop; bytes are taken only when already
				// buffered, so a body that arrives in gaps longer than 250 ms is cut short.
				while (dis.available()>0) {
					t=new Date().getTime();
					// Each byte becomes one char on its own, so multi-byte UTF-8 text is not
					// decoded; a negative byte is sign-extended into the 0xFF80 to 0xFFFF char
					// range.
					byte b=dis.readByte();
					retour.append(String.valueOf((char)b));
					if (debug) System.out.println("\tCapture flux : "+retour.toString());
					// At least two chars are needed so the char before a line feed can be checked
					// for a carriage return.
					if (retour.length()>1) {
						if (!headerClose) {
							if (b==0x0A) {
								// A CRLF ends one header line; the line without its CRLF is stored
								// and the buffer emptied, so after the headers the buffer holds
								// only body bytes.
								if (retour.charAt(retour.length()-2)=='\r') {
									String chaine=retour.substring(0, retour.length()-2);
									// An empty line marks the end of the headers. The first stored
									// line is the request line and the rest are "Name: value"
									// headers. Once headerClose is set, no more CRLF checks are
									// done and every remaining byte is body.
									if (chaine.length()==0) {
										int head=0;
										for(String info:headerHttp){
											if (head==0) {
												// The request line must contain a space, or
												// element[1] throws. Example: "GET
												// /wsLocal?fonction=x HTTP/1.1" gives the method
												// "GET" and the target "/wsLocal?fonction=x", and
												// setQueryString then splits the query off.
												String []element=info.split(" ");
											    infoHttp.setMethod(element[0]);
											    infoHttp.setQueryString(element[1]);
											} else infoHttp.decodeHeader(info);
											head++;
										}
										// Clearing the list and the buffer here means the blank
										// line does not end up in the body.
										headerHttp.clear();
										retour.setLength(0);
										headerClose=true;	
										continue;
									} 
									headerHttp.add(chaine);
									retour.setLength(0);
								}
							}
						}
					}
				}
				t1= new Date().getTime();
			}
			// Whatever bytes remain after the header block form the request body, kept as a string
			// of single-byte chars.
			if (debug) System.out.println("\tData "+retour.length()+"\t"+retour.toString());
			if (retour.length()!=0) {
				// isMultiPart also stores the boundary, so it has to run before getBoundary is
				// read below; without a Content-Type header it returns false.
				if (infoHttp.isMultiPart()) {			
					if (debug) System.out.println("mutli");
					// The body is split on CRLF and rebuilt line by line. Each body line of a
					// named part is appended through addKeyValue, which joins lines with CRLF, so
					// the part content keeps its line breaks. Example: lines "<a>" and "</a>" give
					// the content "<a>\r\n</a>".
					String []liste=retour.toString().split("\r\n");
					boolean boundary=false;
					String name="";
					String filename="";
					String contentType="";
					for(i=0;i<liste.length;i++) {
						String valeur=liste[i];
						
						// Every delimiter line, including the closing "--boundary--", starts a new
						// part header block; name and filename are reset but contentType is not,
						// so a part without its own Content-Type keeps the previous value.
						if (valeur.startsWith("--"+infoHttp.getBoundary())) {
							boundary=true;
							name="";
							filename="";
							continue;
						}
						if (boundary) {
							// The blank line after a part's headers switches from header parsing
							// to content lines.
							if (valeur.length()==0) {
								boundary=false;
								continue;
							}
							// Part header lines are split on ';' and each trimmed piece is matched
							// by prefix. Example: "Content-Disposition: form-data; name=\"xml\";
							// filename=\"a.txt\"" gives the name xml and the filename a.txt.
							String []info=valeur.split(";");
							for(pos=0;pos<info.length;pos++) {
								String valeurH=info[pos].trim();
								if (valeurH.startsWith("Content-Type:")) {
									String []zone=valeurH.split(":");
									// Only the text after the first colon is kept and it is not
									// trimmed, so "Content-Type: text/plain" stores " text/plain"
									// with the leading space.
									contentType=zone[1].replace("\"", "");
									continue;
								}
								if (valeurH.startsWith("Content-Disposition:")) continue;
								if (valeurH.startsWith("filename=")) {
									String []zone=valeurH.split("=");
									filename=zone[1].replace("\"", "");
									continue;
								}
								if (valeurH.startsWith("name=")) {
									String []zone=valeurH.split("=");
									name=zone[1].replace("\"", "");
									continue;
								}
							}
							// Each header line of a named part calls addKeyValue with an empty
							// value, which creates the entry with no content; a second part with
							// the same name adds a CRLF to the existing content.
							if (name.length()!=0) {
								MessageHttp messageHttp=infoHttp.addKeyValue(name,"");
								messageHttp.setFileName(filename);
								messageHttp.setContentType(contentType);
								
							}
						} else {
							// Content lines before any named part has been seen are dropped.
							if (name.length()!=0) {
								infoHttp.addKeyValue(name,liste[i]);
							}
						}
					}
				} else infoHttp.addKeyValue(retour.toString());
			}
			try {
			    // This is the live field map of infoHttp, not a copy.
			    Map<String, MessageHttp>listeElement = infoHttp.getKeyValue();
			    
				if (debug) {
					for(Entry<String,MessageHttp>element:listeElement.entrySet()) {
					   System.out.println("-->Debug : "+element.getKey()+"\t"+element.getValue());
					   MessageHttp ret=element.getValue();
					   System.out.println("\t\t"+ret.getContenu().toString());
					}
				}
				// The "urlServeur" field is required: if it is absent, get returns null and the
				// call throws, which leads to the 500 reply in the catch below.
				urlBaseServeur=infoHttp.getKeyValue().get("urlServeur").getContenu().toString();
				try {
					// "uniqueId" is optional; when the field is absent the lookup throws and an
					// empty id is used.
					uniqueId=infoHttp.getKeyValue().get("uniqueId").getContenu().toString();
				}catch(Exception e) {
					uniqueId="";
				}
				
				String refer=urlBaseServeur+"applet/";
				// The client URL plus "applet/" is used only when it matches
				// FsvServeur.serveurName plus "/applet/"; otherwise the manager's own base URL is
				// used. Example: urlServeur "base/" and serveurName "base" both give
				// "base/applet/", so it is kept.
				if (FsvServeur.serveurName==null || !refer.equals(FsvServeur.serveurName+"/applet/")) refer=gestionnaireFsv.getBaseUrl().toString();
				
				
				FsvServeur.apiIsOk=true;
				if (!FsvServeur.apiIsOk) {
					if (debug) System.out.println("Erreur sur la configuration du systeme");
					return;
				}
				// A string that cannot be parsed as a URL throws MalformedURLException here, which
				// ends in the 500 reply.
				URL urlServeur=new URL(refer);
				gestionnaireFsv.setUrl(urlServeur);
				String origineServeur=urlServeur.getProtocol()+"://"+urlServeur.getAuthority();
				
				if (debug) System.out.println("\tQueryString "+infoHttp.getQueryString());
				// The local route matches by prefix, while "/wsFsv" below must match exactly.
				if (infoHttp.getQueryString().startsWith("/wsLocal")) {
					String endString="";
					gestionnaireFsv.setModeLocal(true);	
					// The session comes from a "cook" field in the query or body, not from the
					// Cookie header; when that field is absent this branch writes no reply and the
					// socket is simply closed.
					Object mesCook1 = listeElement.get("cook");
					if (mesCook1 instanceof MessageHttp) {
						mesCook = (MessageHttp)mesCook1;
						String jSessionId=null;
						String []chaineCookie=mesCook.getContenu().toString().split(";");
						// The first piece that starts exactly with "JSESSIONID=" is used; pieces
						// are not trimmed, so one that follows "; " with a leading space does not
						// match.
						for(i=0;i<chaineCookie.length;i++) {
							String chrCookie=chaineCookie[i];
							if (chrCookie.startsWith("JSESSIONID=")) {
								try {
									jSessionId=chrCookie.substring(11);
									// Only GET runs the requested function. Other methods still
									// receive the image reply below, and the string returned by
									// traiteAppelClientLocal is not used.
									if (infoHttp.getMethod().equals("GET")){
										Object mesFonction1 = infoHttp.getKeyValue().get("fonction");
										if (mesFonction1 instanceof MessageHttp) {
											mesFonction = (MessageHttp)mesFonction1;
											try {
												if (debug) System.out.println("\tMethod demandée : "+mesFonction);
												// Exceptions from the function, such as a required
												// field that is absent, are printed and the request
												// still gets its image reply.
												traiteAppelClientLocal(gestionnaireFsv, mesFonction, infoHttp, jSessionId, uniqueId);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									} else {
										if (debug) System.out.println(infoHttp.getMethod());
									}
								}catch(Exception e) {
									e.printStackTrace();
								}
								// Stops after the first JSESSIONID piece whether or not the call
								// succeeded.
								break;
							}
						}
						if (debug) {
							for(Entry<String,MessageHttp>el:infoHttp.getKeyValue().entrySet()) {
								MessageHttp messageHttp = el.getValue();
								System.out.println(el.getKey()+"="+messageHttp.getContenu());
							}
						}
						
						if (debug) System.out.println("\t\tRetour "+this.getClass().getName());
						// The status is 200 even when the function failed or was not run.
						out.println("HTTP/1.1 200 OK");
						Object element1 = infoHttp.getHeader("Origin");
						// CORS headers are added only when the Origin header list equals a
						// one-element list holding origineServeur; ArrayList.equals compares
						// element by element, so two Origin headers or a different origin do not
						// match.
						if (element1 instanceof ArrayList && element1.equals(List.of(origineServeur))) {
							listElement = (ArrayList<String>)element1;
							headerValues="";
							// Joins all Origin values with ", "; with the match above this is the
							// single origin value.
							for(String inf:infoHttp.getHeader("Origin")) {
								if (headerValues.length()!=0) headerValues+=", ";
								headerValues+=inf;
							}
							if (debug) System.out.println("\t\tRetour "+this.getClass().getName()+"\t"+listElement+"\t"+headerValues);
							out.println("Access-Control-Allow-Origin: "+headerValues);
							out.println("Access-Control-Allow-Methods: POST, GET, OPTIONS, DELETE");
							out.println("cache-control: no-cache, must-revalidate, no-store, private, max-age=0");
							// Requested headers, when present, are echoed back both as requested
							// and as allowed headers.
							element1=infoHttp.getHeader("Access-Control-Request-Headers");
							if (element1 instanceof ArrayList) {
								listElement = (ArrayList<String>)element1;
								headerValues="";
								for(String inf:infoHttp.getHeader("Access-Control-Request-Headers")) {
									if (headerValues.length()!=0) headerValues+=", ";
									headerValues+=inf;
								}
								out.println("Access-Control-Request-Headers: "+ headerValues);
								out.println("Access-Control-Allow-Headers: " + headerValues);
							}
						}
						
						File file;
						try {	
							// getRessource returns a temporary copy or null; any exception is
							// treated the same as null.
							file = getRessource(IMG_RETOUR);
							if (debug) System.out.println("OK");
						} catch (Exception e) {
							file=null;
						}
						// Fallback to two fixed directories. If neither holds the file, file is a
						// non-null File that is not a regular file, so the checks below still
						// work.
						if (file==null || !file.isFile()) file=new File("c:/application/mesdev/vitale"+IMG_RETOUR);
						if (file==null || !file.isFile()) file=new File("d:/application/mesdev/vitale"+IMG_RETOUR);
						byte []fileData;
						// The whole image is read into memory at once; readFully throws if the
						// file is shorter than its reported length.
						if (file.isFile()) {
							if (debug) System.out.println("Send image start");
							InputStream input = new FileInputStream(file);
							fileData=new byte[(int)file.length()];

							DataInputStream dis1=new DataInputStream(input);
							dis1.readFully(fileData);
							dis1.close();
							input.close();
							if (debug) System.out.println("Send image close");
						} else {
							if (debug) System.out.println("Send image not found");
							fileData=new byte [0];
						}
						out.println("P3P: CP=\"IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT\"");
						out.println("expires: -1");
						out.println("Accept-Ranges: bytes");
						// File.length gives 0 for a file that does not exist, which matches the
						// empty body sent in that case.
						out.println("Content-Length:"+file.length());
						out.println("Content-Type: image/gif;");
						// Sent on every image reply, in addition to the conditional header above.
						out.println("Access-Control-Allow-Origin:"+origineServeur);
						out.println("Cache-Control:private, no-cache, no-cache=Set-Cookie, proxy-revalidate;");
						// The blank line ends the headers. Because out autoflushes on println, the
						// header text is already on the socket before the raw image bytes go out
						// through outStream, so the two streams cannot interleave wrongly.
						out.println();
						if (fileData.length!=0) outStream.write(fileData);
						outStream.flush();
						// A CRLF is written after the image bytes, beyond the declared
						// Content-Length.
						out.println();
						if (debug) System.out.println(endString);
						out.flush();
				    }
				}	else
					if (infoHttp.getQueryString().equals("/wsFsv")) {
						// Returns either the request document annotated with codeRetour, texte,
						// cookie and expire attributes, or a new document whose root is "SYS" with
						// an erreur attribute.
						XmlDocument xmlInput=traiteAppelClientFsv(uniqueId,gestionnaireFsv,infoHttp);
					    String endString="";
					    try {
					    	// If serialising fails, the status line reads 500 and the body is
					    	// empty.
					    	endString = XmlDocument.saveXml(xmlInput.getDocument(),null).toString();
					        out.println("HTTP/1.1 200 OK");
						} catch (Exception e) {
							out.println("HTTP/1.1 500 OK");
						}
				        out.println("cache-control: private, max-age=0");
				        out.println("Location:https://sante-portail.example/fse");
				        out.println("Cache-Control:no-cache, must-revalidate, post-check=0, pre-check=0");
				        // No Content-Length is sent; with Connection:close the body ends when the
				        // socket is closed below.
				        out.println("Connection:close");	
				        out.println("Pragma:no-cache");
				        out.println("P3P: CP=\"IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT\"");
				        out.println("Content-Type:text/xml, application/xml; charset=utf-8");
				        out.println("Server:fsvé");
				        out.println("expires: -1");
				        out.println();
				        out.print(endString);
				        out.flush();
					}
			    // Clears the response headers stored by the manager once a request has been
			    // handled, so getCookie on the next request does not read a stale Set-Cookie.
			    gestionnaireFsv.clearPropertiesUrlreturn();
				if (debug) System.out.println("Fin lecture");
			}catch(Exception e) {
				e.printStackTrace();
				out.println("HTTP/1.1 500 OK");
				out.println();
				out.flush();
			}	
		} catch (Exception e) {
			e.printStackTrace();
			gestionnaireFsv.removeUniqueId(uniqueId);
		}
		// Closing runs on every path, including after the early return; a null out throws here and
		// the exception is only printed in debug mode.
		try {
			out.close();
			dis.close();
			if (debug) System.out.println("close connexion suppression du client");
			clientSocket.close(); //On ferme la connexion
		}catch(Exception e) {
			if (debug) e.printStackTrace();
		}
		if (debug) System.out.println("close");
	}
	/**
	 * Works on the XML from the "xml" field. The root must be DialIn and its first contexte child
	 * carries the session cookie, whose value can be empty, "INITENV" or a session id. Each
	 * protocole/fonction element is run against the manager, and the results are imported under
	 * that fonction element. Every element gets a codeRetour: 0 for success, -997 when the reply
	 * is not valid XML, -998 for an empty reply, -999 when sending failed, and negative codes from
	 * -1 to -10 for a malformed request. The root then gets the cookie in use and expire="1" when
	 * the session changed.
	 */
	private static XmlDocument traiteAppelClientFsv(String uniqueId,GestionnaireFsv gestionnaireFsv, InfoHttp infoHttp) {
		Element rootNodeIn;
		Element nodeContexte;
		Element nodeProtocol;
		Element nodeFonction;
		String strCookie;
		String strCookieInit;
		boolean okToContinue;
		
		// The XML route always runs with local mode off, in contrast to "/wsLocal".
		gestionnaireFsv.setModeLocal(false);
		MessageHttp xml=infoHttp.getKeyValue().get("xml");			
		XmlDocument xmlInput=new XmlDocument();
		if (xml instanceof MessageHttp) {
		    try {
			    Map<String, MessageHttp>listeElement = infoHttp.getKeyValue();
				 // Every field that has a file name (multipart parts only) is written under c:/tmp
				 // using just the last path component of that name. An IOException stops the
				 // writing loop but is ignored, and XML processing goes on.
				 for(Entry<String,MessageHttp> el:listeElement.entrySet()) {
					 MessageHttp messageHttp = el.getValue();
					 if (messageHttp.getFileName().length()!=0) {   //stockage du fichier 
						 File file=new File("c:/tmp/"+new File(messageHttp.getFileName()).getName());
						 try (FileOutputStream fos=new FileOutputStream(file)) {
							 fos.write(MoteurDeBase.StrToByteArray(messageHttp.getContenu()));
						 }
					 } else {							 
						if (debug) System.out.println(el.getKey()+"\t"+messageHttp.getContenu().toString());
					 }
				}
			}catch(IOException e) {
				
			}
			// loadXmlString returns false on a parse failure, which produces the SYS root with an
			// analysis error.
			if (xmlInput.loadXmlString(xml.getContenu())) {
				try {
					int i;
					int j;
					rootNodeIn=xmlInput.getDocument().getDocumentElement();
                    if (rootNodeIn.getNodeName().equals("DialIn")) {
                    	// Only the first contexte element is used; any others are ignored.
                    	List<Node> listeNodeContexte=XmlDocument.listeNode("contexte", rootNodeIn);
                    	if (listeNodeContexte.size()!=0) {
                    		nodeContexte=(Element)listeNodeContexte.get(0);
                    		
                    		boolean expire=false;
                    		// DOM getAttribute returns an empty string for an absent attribute, so
                    		// a missing cookie is handled like an empty one.
                    		String cookieAttribute = nodeContexte.getAttribute("cookie");
                    		strCookieInit="";
                    		if (cookieAttribute instanceof String) {
                    			strCookieInit=cookieAttribute;
                        		// An empty or INITENV cookie starts from a freshly loaded library;
                        		// any other value is handed to the manager as the current session.
                        		if (strCookieInit.length()==0 || strCookieInit.equalsIgnoreCase("INITENV")) gestionnaireFsv.loadBib(false,false);	
                        		else gestionnaireFsv.setCookieApi(strCookieInit);
                    		} else gestionnaireFsv.loadBib(false,false);
                    		// An empty cookie is turned into the INITENV marker so the comparisons
                    		// below treat both forms alike.
                    		if (strCookieInit.length()==0) {
                    			strCookieInit="INITENV";
                    		}
                    		//Lecture du cookie d'entree
                    		strCookie=getCookie(gestionnaireFsv, strCookieInit);
                    		
                    		// New session: the cookie seen so far is adopted, getInstance is
                    		// called, and expire is set, so no protocole is processed this time
                    		// and the root gets expire="1". Example: no cookie attribute and no
                    		// Set-Cookie header leave strCookie "INITENV", and the reply asks the
                    		// client to start again.
                    		if (strCookieInit.length()==0 || strCookieInit.equalsIgnoreCase("INITENV")) {
                    			strCookieInit=strCookie;
                    			gestionnaireFsv.setCookieApi(strCookie);
                    			getInstanceConnexion(uniqueId,gestionnaireFsv, rootNodeIn, strCookie);
                    			expire=true;
                    		}
                    		
                    		
                    		//Test si possible de faire l'appel
                			okToContinue=true;
                    		// Because strCookieInit was just replaced by strCookie, this holds
                    		// only when getCookie found no new JSESSIONID. getInstance is then
                    		// tried again, and a changed cookie afterwards marks the session
                    		// expired.
                    		if (strCookieInit.length()==0 || strCookieInit.equalsIgnoreCase("INITENV")) {
                    			//getInstance 
                    			okToContinue=getInstanceConnexion(uniqueId,gestionnaireFsv,rootNodeIn, strCookieInit);
                    			if (okToContinue) {
                    				strCookie=getCookie(gestionnaireFsv, strCookieInit);
                    				if (!strCookie.equals(strCookieInit)) expire=true;
                    			}
                    		}
                    		
                    		// Protocole elements are processed only when the session did not
                    		// expire above. expire can also become true inside the loop, which
                    		// affects later fonction elements.
                    		if (!expire) {
                        		// Each protocole element is matched by its name attribute: FSV for
                        		// reader and card calls, APPLI for calls forwarded to the server,
                        		// and anything else gets -5.
                        		List<Node> listeNodeProtocol=XmlDocument.listeNode("protocole", nodeContexte);
                            	if (listeNodeProtocol.size()!=0) {
                            		for(i=0;i<listeNodeProtocol.size();i++) {
                            			nodeProtocol=(Element)listeNodeProtocol.get(i);
                            			String nameProtocol = nodeProtocol.getAttribute("name");
                            			if (nameProtocol instanceof String) {
                            				List<Node> listeNodeFonction=XmlDocument.listeNode("fonction", nodeProtocol);
                            				if (nameProtocol.equals("FSV")) {
                                				if (listeNodeFonction.size()!=0) {
                                            		for(j=0;j<listeNodeFonction.size();j++) {
                                            			nodeFonction=(Element)listeNodeFonction.get(j);
                                            			String nameFonction = nodeFonction.getAttribute("name");
                                            			if (nameFonction instanceof String) {
                                            				if (nameFonction.equals("getListeLecteur")) {
                                            					
                                            					// An earlier fonction in the same request that got
                                            					// an empty reply sets expire, and later
                                            					// getListeLecteur elements are then skipped without
                                            					// any codeRetour.
                                            					if (!expire) {
                                        							
                                        							// sendFileToUrl returns false when the remote call
                                        							// fails; on success the reply text is read from
                                        							// getResult.
                                        							if (gestionnaireFsv.sendFileToUrl(uniqueId,nameFonction,"","")) {
                                           								FluxFsvRetour result=gestionnaireFsv.getResult();  
                                           								String retourServeur = result.toString(); 
                                           								if (retourServeur!=null && retourServeur.length()!=0) {
                                           									XmlDocument xmlLoad=new XmlDocument();
                                           									if (xmlLoad.loadXmlString(retourServeur)) {
                                           										// The reply's root is cloned and imported because a
                                           										// node from another Document cannot be appended
                                           										// directly; DOM would raise a wrong-document error.
                                           										nodeFonction.appendChild(nodeFonction.getOwnerDocument().importNode(xmlLoad.getDocument().getDocumentElement().cloneNode(true), true));
                                           										nodeFonction.setAttribute("codeRetour", "0");
                                           									}else {
                                           										nodeFonction.setAttribute("codeRetour", "-997");
                                           									}
                                           								} else {
                                           									//Test si cookie modifié ?
                                           									strCookie=getCookie(gestionnaireFsv, strCookieInit);
                                           									expire=true;
                                           									if (strCookie.equals(strCookieInit)) {
                                           										strCookie="INITENV";
                                           									}
                                           									nodeFonction.setAttribute("codeRetour", "-998");
                                           								}
                                               						} else {
                                               							nodeFonction.setAttribute("codeRetour", "-999");
                                               							nodeFonction.setAttribute("texte", "Problème accès distant");
                                               						}
                                        						}
                                            					
                                            				}
                                            				else if (nameFonction.equals("setLecteur")) {
                                            					
                                            					// numeroLecteur is required and is passed as the
                                            					// fourth argument of sendFileToUrl; an empty value
                                            					// gives -7.
                                            					String indexLecteur = nodeFonction.getAttribute("numeroLecteur");
                                            					if (indexLecteur instanceof String && indexLecteur.length()!=0) {
                                            						if (gestionnaireFsv.sendFileToUrl(uniqueId,nameFonction,"", indexLecteur)) {
                                               							FluxFsvRetour result=gestionnaireFsv.getResult();
                                               							String retourServeur = result.toString(); 
                                               							if (retourServeur!=null && retourServeur.length()!=0) {
                                               								XmlDocument xmlLoad=new XmlDocument();
                                               								if (xmlLoad.loadXmlString(retourServeur)) {
                                               									nodeFonction.appendChild(nodeFonction.getOwnerDocument().importNode(xmlLoad.getDocument().getDocumentElement().cloneNode(true), true));
                                               									nodeFonction.setAttribute("codeRetour", "0");
                                               								}else {
                                               									nodeFonction.setAttribute("codeRetour", "-997");
                                               								}
                                               							} else {
                                               								//Test si cookie modifié ?
                                              									strCookie=getCookie(gestionnaireFsv, strCookieInit);
                                              									// For setLecteur an empty reply marks expiry but no
                                              									// codeRetour is set on the element.
                                              									expire=true;
                                              									if (strCookie.equals(strCookieInit)) {
                                              										strCookie="INITENV";
                                              									}
                                               							}
                                           						} else {
                                           							nodeFonction.setAttribute("codeRetour", "-999");
                                           							nodeFonction.setAttribute("texte", "Problème accès distant");
                                           						}    										
                                            					}else {
                    												nodeFonction.setAttribute("codeRetour", "-7");
                            										nodeFonction.setAttribute("texte", "Fonction "+nameFonction+" ("+ "numeroLecteur" + ") non défini ou incorrect");    												
                                            					}
                                            				}	
                                            				else if (nameFonction.equals("LireConfig")) {
                                            					// LireConfig calls the manager directly and checks
                                            					// the HTTP status. Any status other than 200 is
                                            					// stored in an httpCode attribute instead of a
                                            					// codeRetour.
                                            					String retourServeur = gestionnaireFsv.SSV_LireConfig(uniqueId);	
	                                            				if  (gestionnaireFsv.getResponseCode()==HttpURLConnection.HTTP_OK) {
	                                            					if (retourServeur!=null && retourServeur.length()!=0) {
	                                            						XmlDocument xmlLoad=new XmlDocument();
	                                            						if (xmlLoad.loadXmlString(retourServeur)) {
	                                            							nodeFonction.appendChild(nodeFonction.getOwnerDocument().importNode(xmlLoad.getDocument().getDocumentElement().cloneNode(true), true));
	                                            							nodeFonction.setAttribute("codeRetour", "0");
	                                            						}else {
	                                            							nodeFonction.setAttribute("codeRetour", "-997");
	                                            						}
	                                            					} else {
	                                            						//Test si cookie modifié ?expire
	                                            						expire=true;
	                                            						// Here the cookie is compared without re-reading the
	                                            						// response headers.
	                                            						if (strCookie.equals(strCookieInit)) {
	                                            							strCookie="INITENV";
	                                            						}
	                                            					}
	                                            				} else {
	                                            					nodeFonction.setAttribute("httpCode", String.valueOf(gestionnaireFsv.getResponseCode()));	
	                                            				}
                                            				}	    
                                            				else if (nameFonction.equals("LireCartePs") 
                                            				|| nameFonction.equals("LireDroitsVitale") 
                                            				|| nameFonction.equals("IdentifierTLA")
                                            				) {
                                            					// All three card functions first call getLecteur
                                            					// with reader "0". The reply's root attributes
                                            					// ressourceLecteur, ressourcePs, versionCdcTla and
                                            					// codePorteur are then passed to the SSV call chosen
                                            					// by the function name.
                                            					String fonction="getLecteur";
                                            					
                                            					if (gestionnaireFsv.sendFileToUrl(uniqueId,fonction,"","0")) {
                                            						FluxFsvRetour result=gestionnaireFsv.getResult();
                                            						String retourServeur = result.toString();
                                               							if (retourServeur!=null && retourServeur.length()!=0) {
                                               								XmlDocument xmlLoad=new XmlDocument();
                                               								if (xmlLoad.loadXmlString(retourServeur)) {
                                               									Element rootDoc=xmlLoad.getDocument().getDocumentElement();
                                               									String ressourceLecteur=rootDoc.getAttribute("ressourceLecteur");
                                               									String ressourcePs=rootDoc.getAttribute("ressourcePs");
                                               									String versionCdcTla=rootDoc.getAttribute("versionCdcTla");
                                               									String codePorteur=null;
                                               									try {
                                               										// getAttribute gives an empty string when
                                               										// codePorteur is absent, so codePorteur is an empty
                                               										// string rather than null in that case.
                                               										codePorteur=rootDoc.getAttribute("codePorteur");
                                               									}catch(Exception e) {
                                               									}
                                               									if (nameFonction.equals("IdentifierTLA")) {
                                               										// The identification call uses the reader resource
                                               										// and the version attribute from the getLecteur
                                               										// reply; its result is handled like LireConfig, with
                                               										// httpCode set on a status other than 200.
                                               										retourServeur = gestionnaireFsv.SSV_IdentifierTLA(uniqueId,ressourceLecteur, versionCdcTla);
                            	                                            				if  (gestionnaireFsv.getResponseCode()==HttpURLConnection.HTTP_OK) {
                            	                                            					if (retourServeur!=null && retourServeur.length()!=0) {
                            	                                            						xmlLoad=new XmlDocument();
                            	                                            						if (xmlLoad.loadXmlString(retourServeur)) {
                            	                                            							nodeFonction.appendChild(nodeFonction.getOwnerDocument().importNode(xmlLoad.getDocument().getDocumentElement().cloneNode(true), true));
                            	                                            							nodeFonction.setAttribute("codeRetour", "0");
                            	                                            						}else {
                            	                                            							nodeFonction.setAttribute("codeRetour", "-997");
                            	                                            						}
                            	                                            					} else {
                            	                                            						expire=true;
            	                                            									if (strCookie.equals(strCookieInit)) {
            	                                            										strCookie="INITENV";
            	                                            									}
                            	                                            				}
                            	                                            			} else {
                            	                                            				nodeFonction.setAttribute("httpCode", String.valueOf(gestionnaireFsv.getResponseCode()));
                            	                                            			}
                                               									}else if (nameFonction.equals("LireCartePs")) {
                                               										// Reads the practitioner card with the resources and
                                               										// holder code from getLecteur; an empty reply with
                                               										// status 200 marks expiry.
                                               										retourServeur = gestionnaireFsv.SSV_LireCartePS(uniqueId,ressourcePs,ressourceLecteur, codePorteur);                                            												
                            	                                            				if  (gestionnaireFsv.getResponseCode()==HttpURLConnection.HTTP_OK) {
                            	                                            					if (retourServeur!=null && retourServeur.length()!=0) {
                            	                                            						xmlLoad=new XmlDocument();
                            	                                            						if (xmlLoad.loadXmlString(retourServeur)) {
                            	                                            							nodeFonction.appendChild(nodeFonction.getOwnerDocument().importNode(xmlLoad.getDocument().getDocumentElement().cloneNode(true), true));
                            	                                            							nodeFonction.setAttribute("codeRetour", "0");
                            	                                            						}else {
                            	                                            							nodeFonction.setAttribute("codeRetour", "-997");
                            	                                            						}
                            	                                            					} else {
                            	                                            						expire=true;
                            	                                            						if (strCookie.equals(strCookieInit)) {
                            	                                            							strCookie="INITENV";
                            	                                            						}
                            	                                            					}  
                            	                                            				} else {
                            	                                            					nodeFonction.setAttribute("httpCode", String.valueOf(gestionnaireFsv.getResponseCode()));
                                               										}
                                               									}else if (nameFonction.equals("LireDroitsVitale")) {
                                               										
                                               										String dateLecture = nodeFonction.getAttribute("dateLecture");
                                               										// dateLecture must be exactly 8 characters and must
                                               										// parse as an Integer. Example: "12-34-56" has 8
                                               										// characters but fails to parse and gives -10, while
                                               										// "123" gives -9.
                                               										if (dateLecture instanceof String && dateLecture.length()==8) {
                                               											try {
                                               												// The parsed value is used only as a check and then
                                               												// discarded; the original string is what gets passed
                                               												// on.
                                               												Integer.valueOf(dateLecture);
                                               												retourServeur = gestionnaireFsv.SSV_LireDroitsVitale(uniqueId,ressourcePs,ressourceLecteur,dateLecture, codePorteur);                                            												
                                               												if  (gestionnaireFsv.getResponseCode()==HttpURLConnection.HTTP_OK) {
                                                	                                            					if (retourServeur!=null && retourServeur.length()!=0) {
                                                	                                            						xmlLoad=new XmlDocument();
                                                	                                            						if (xmlLoad.loadXmlString(retourServeur)) {
                                                	                                            							nodeFonction.appendChild(nodeFonction.getOwnerDocument().importNode(xmlLoad.getDocument().getDocumentElement().cloneNode(true), true));
                                                	                                            							nodeFonction.setAttribute("codeRetour", "0");
                                                	                                            						}else {
                                                	                                            							nodeFonction.setAttribute("codeRetour", "-997");
                                                	                                            						}
                                                	                                            					} else {
                                                	                                            						// Unlike the other branches, an empty reply here
                                                	                                            						// marks expiry only when the JSESSIONID actually
                                                	                                            						// changed.
                                                	                                            						strCookie=getCookie(gestionnaireFsv, strCookieInit);
                                                	                                            						if (!strCookie.equals(strCookieInit)) expire=true;
                                                	                                            					} 
                                                	                                            				} else {
                                                	                                            					nodeFonction.setAttribute("httpCode", String.valueOf(gestionnaireFsv.getResponseCode()));
                                                	                                            				}
                                               											}catch(Exception e) {
                                               												nodeFonction.setAttribute("codeRetour", "-10");
                                                    											nodeFonction.setAttribute("texte", "Fonction "+nameFonction+" ("+ "dateLecture" + ") Valeur numérique obligatoire");			
                                               											}
                                               										}else {
                                               											nodeFonction.setAttribute("codeRetour", "-9");
                                               											nodeFonction.setAttribute("texte", "Fonction "+nameFonction+" ("+ "dateLecture" + ") non défini ou incorrecte : YYYYMMDD");
                                               										}
                                               									}else {
                                               										nodeFonction.setAttribute("codeRetour", "-8");
                                               										nodeFonction.setAttribute("texte", "Fonction "+nameFonction+" non défini");													
                                               									}
                                               								}
                                               							} else {
                                               								//Test si cookie modifié ?
                                               								strCookie=getCookie(gestionnaireFsv, strCookieInit);
                                               								if (!strCookie.equals(strCookieInit)) expire=true;
                                               							}
                                            						} else {
                                            							nodeFonction.setAttribute("codeRetour", "-999");
                                            							nodeFonction.setAttribute("texte", "Problème accès distant");
                                            						}    	
                                            				}
                                            				else {
                                            					// A fonction name that the FSV protocol does not
                                            					// handle gets -7; a protocole with no fonction child
                                            					// gets -6 on the protocole element itself.
                                            					nodeFonction.setAttribute("codeRetour", "-7");
                        										nodeFonction.setAttribute("texte", "Xml Tag protocol[name="+nameProtocol+"]/fonction[name="+nameFonction+"] indéfini");
                                            				}
                                            			}else {
                                            				nodeFonction.setAttribute("codeRetour", "-6");
                                							nodeFonction.setAttribute("texte", "Xml Tag protocol[name="+nameProtocol+"]/fonction[name] indéfini");	
                                            			}
                                            		}
                                				} else {
                                					nodeProtocol.setAttribute("codeRetour", "-6");
		            	                            nodeProtocol.setAttribute("texte", "Xml Tag protocol[name="+nameProtocol+"]/fonction non defini");
                                				}
                            				} 
                            				else if (nameProtocol.equals("APPLI")) {
                            					
                                				if (listeNodeFonction.size()!=0) {
                                            		for(j=0;j<listeNodeFonction.size();j++) {
                                            			nodeFonction=(Element)listeNodeFonction.get(j);
                                            			String nameFonction = nodeFonction.getAttribute("name");
                                            			if (nameFonction instanceof String) {
                                            				if (nameFonction.equals("fonctionServeur")) {
                                            					// fonctionServeur forwards the whole fonction
                                            					// element, serialised to XML, as the fourth
                                            					// argument; its reply is handled like
                                            					// getListeLecteur.
                                            					if (gestionnaireFsv.sendFileToUrl(uniqueId,nameFonction,"",XmlDocument.saveXml(nodeFonction).toString())) {
                                               							FluxFsvRetour result=gestionnaireFsv.getResult();  
                                               							String retourServeur = result.toString(); 
                                               							if (retourServeur!=null && retourServeur.length()!=0) {
                                               								XmlDocument xmlLoad=new XmlDocument();
                                               								if (xmlLoad.loadXmlString(retourServeur)) {
                                               									nodeFonction.appendChild(nodeFonction.getOwnerDocument().importNode(xmlLoad.getDocument().getDocumentElement().cloneNode(true), true));
                                               									nodeFonction.setAttribute("codeRetour", "0");
                                               								}else {
                                               									nodeFonction.setAttribute("codeRetour", "-997");
                                               								}
                                               							} else {
                                               								//Test si cookie modifié ?
                                               								strCookie=getCookie(gestionnaireFsv, strCookieInit);
                                               								expire=true;
                                               								if (strCookie.equals(strCookieInit)) {
                                               									strCookie="INITENV";
                                               								}
                                              								nodeFonction.setAttribute("codeRetour", "-998");
                                               							}
                                           						} else {
                                           							nodeFonction.setAttribute("codeRetour", "-999");
                                           							nodeFonction.setAttribute("texte", "Problème accès distant");
                                           						}
                                            				}
                                            				else if (nameFonction.equals("selectedSituation")) {
                                            					// selectedSituation requires integer indexCarte and
                                            					// indexSituation; an absent attribute is an empty
                                            					// string and fails to parse. The catch also receives
                                            					// any other exception from the send, and all of them
                                            					// become -10.
                                            					String indexCarte = nodeFonction.getAttribute("indexCarte");
                                            					String indexPracticien = nodeFonction.getAttribute("indexSituation");
                                            					try {
                                            						Integer.valueOf(indexCarte);
                                            						Integer.valueOf(indexPracticien);
                                            						if (gestionnaireFsv.sendFileToUrl(uniqueId,nameFonction,"",XmlDocument.saveXml(nodeFonction).toString())) {
                                               							FluxFsvRetour result=gestionnaireFsv.getResult();  
                                               							String retourServeur = result.toString(); 
                                               							if (retourServeur!=null && retourServeur.length()!=0) {
                                               								XmlDocument xmlLoad=new XmlDocument();
                                               								if (xmlLoad.loadXmlString(retourServeur)) {
                                               									nodeFonction.appendChild(nodeFonction.getOwnerDocument().importNode(xmlLoad.getDocument().getDocumentElement().cloneNode(true), true));
                                               									nodeFonction.setAttribute("codeRetour", "0");
                                               								}else {
                                               									nodeFonction.setAttribute("codeRetour", "-997");
                                               								}
                                               							} else {
                                               								//Test si cookie modifié ?
                                               								strCookie=getCookie(gestionnaireFsv, strCookieInit);
                                               								expire=true;
                                               								if (strCookie.equals(strCookieInit)) {
                                               									strCookie="INITENV";
                                               								}
                                              								nodeFonction.setAttribute("codeRetour", "-998");
                                               							}
                                            						} else {
                                            							nodeFonction.setAttribute("codeRetour", "-999");
                                            							nodeFonction.setAttribute("texte", "Problème accès distant");
                                            						}
                                            					}catch(Exception e) {
                                            						nodeFonction.setAttribute("codeRetour", "-10");
                                							nodeFonction.setAttribute("texte", "Fonction "+nameFonction+" ("+ "indexCarte" + ","+ "indexSituation" + ") Valeur numérique obligatoire");
                                            					}
                                            				}
                                            				else {
                            									nodeFonction.setAttribute("codeRetour", "-7");
                            									nodeFonction.setAttribute("texte", "Xml Tag protocol[name="+nameProtocol+"]/fonction[name="+nameFonction+"] indéfini");
                                							}
                            							} else {
                                							nodeFonction.setAttribute("codeRetour", "-6");
                                							nodeFonction.setAttribute("texte", "Xml Tag protocol[name="+nameProtocol+"]/fonction[name] indéfini");
                            							}
                                            		}
                                				} else {
                                					nodeProtocol.setAttribute("codeRetour", "-6");
		            	                            nodeProtocol.setAttribute("texte", "Xml Tag protocol[name="+nameProtocol+"]/fonction non defini");
                                				}
                            				}
                            				else
                            				{
                            					// An unknown protocol name gives -5 and a protocole
                            					// element with no name gives -4, both on the
                            					// protocole element.
                            					nodeProtocol.setAttribute("codeRetour", "-5");
                            					nodeProtocol.setAttribute("texte", "Xml Tag protocol[name="+nameProtocol+"] inconnu");
                            				}
                            			}else {
                            				nodeProtocol.setAttribute("codeRetour", "-4");
                            				nodeProtocol.setAttribute("texte", "Xml Tag protocol[name] indéfini");                    				
                            			}
                            		}
                            	} else {
                            		// A contexte element with no protocole child gets -3.
                            		nodeContexte.setAttribute("codeRetour", "-3");
                            		nodeContexte.setAttribute("texte", "Xml Tag protocol non trouvé");
                            	}
                    		}
                    		// The root always reports the cookie now in use. When it differs from
                    		// the incoming one (ignoring case) or expiry was detected, expire="1"
                    		// is added and the manager is given the new cookie and reloads its
                    		// library. Example: incoming "A" and Set-Cookie "B" give cookie="B"
                    		// and expire="1".
                    		rootNodeIn.setAttribute("cookie", strCookie);
                    		if (!strCookieInit.equalsIgnoreCase(strCookie) || expire) {
                    			rootNodeIn.setAttribute("expire", "1");
                    			gestionnaireFsv.setCookieApi(strCookie);
                    			gestionnaireFsv.loadBib(false,false);
                    		}
                    	} else {
                    		// A DialIn root without a contexte element gives -2, and any other
                    		// root name gives -1.
                    		rootNodeIn.setAttribute("codeRetour", "-2");
                    		rootNodeIn.setAttribute("texte", "Xml non conforme tag contexte non existant");
                    	}
                    } else {
                    	rootNodeIn.setAttribute("codeRetour", "-1");
                        rootNodeIn.setAttribute("texte", "Root node non conforme");
                    }
		    	}catch(Exception e) {
		    		// Any exception while walking the document replaces the reply with a SYS root
		    		// carrying an error text.
		    		xmlInput.creeRootDocument("SYS")
		   			 .setAttribute("erreur", "Object xml non valide");
		    	}
			} else {
				xmlInput.creeRootDocument("SYS")
				 .setAttribute("erreur", "Erreur dans l'analyse du flux xml");
			}
		} else {
			// A request with no xml field gets only a SYS root explaining that the data field is
			// absent.
			xmlInput.creeRootDocument("SYS").setAttribute("erreur", "Absence du champ de data xml");
		}
		return xmlInput;
	}
	/**
	 * Runs one named manager function for the "/wsLocal" route. First it syncs the manager's
	 * cookie with the browser's JSESSIONID, then sets the external-mode value and the unique id,
	 * and finally picks the call by the function name. Required fields are read without checks, so
	 * an absent field throws to the caller in run. An unknown name returns an empty string, and
	 * "waitSrvRep" returns null.
	 */
	private static String traiteAppelClientLocal(GestionnaireFsv gestionnaireFsv,MessageHttp mesFonction,InfoHttp infoHttp,String jSessionId,String uniqueId){
		String endString="";
		// Local calls go through the manager directly rather than the socket path that the
		// constructor enabled.
		gestionnaireFsv.setSocketUse(false);
		String nameFonction=mesFonction.getContenu().toString();
		if (infoHttp.getKeyValue().get("versionTls") instanceof MessageHttp) gestionnaireFsv.setParamVersionSecure(infoHttp.getKeyValue().get("versionTls").getContenu().toString());
		
		// The library is reloaded when the manager has no cookie yet, when the session id changed,
		// or when "initModeLocal" is asked for with the same session. A same-session call to any
		// other function keeps the loaded state.
		if (gestionnaireFsv.getCookieApi()==null || gestionnaireFsv.getCookieApi().length()==0) {
			gestionnaireFsv.setCookieApi(jSessionId);
			gestionnaireFsv.loadBib(false,false);				
		} else {
			if (gestionnaireFsv.getCookieApi().equals(jSessionId)) {
				if (nameFonction.equals("initModeLocal")) {
					gestionnaireFsv.setCookieApi(jSessionId);
					gestionnaireFsv.loadBib(false,false);
				} else gestionnaireFsv.setCookieApi(jSessionId);
			}
			else {
				gestionnaireFsv.setCookieApi(jSessionId);
				gestionnaireFsv.loadBib(false,false);		
			}
		}
		String codePorteur=null;
		// CodePorteur is optional: when the field is absent, get returns null, the call throws and
		// the holder code stays null.
		try {
			codePorteur=infoHttp.getKeyValue().get("CodePorteur").getContenu().toString();
		}catch(Exception e) {
			codePorteur=null;
		}
		// The ModeExtVitale header wins over a field of the same name (header names are matched
		// without regard to case). Only its first value is used, and when neither is present the
		// external mode is cleared.
		if (infoHttp.getHeader("ModeExtVitale") instanceof List) {
			gestionnaireFsv.setModeExterne(infoHttp.getHeader("ModeExtVitale").get(0));				
		}else {
			Object mesModeExtVitale = infoHttp.getKeyValue().get("ModeExtVitale");
			if (mesModeExtVitale instanceof MessageHttp) {
				gestionnaireFsv.setModeExterne(((MessageHttp)mesModeExtVitale).getContenu().toString());
			} else gestionnaireFsv.setModeExterne(null);
		}
		// waitSrvRep matches without regard to case, as the PCSC_ functions and numerisePj do; the
		// SSV_, SYS_ and other names must match exactly. It waits on the unique id instead of
		// registering it with setUniqueId.
		if (nameFonction.equalsIgnoreCase("waitSrvRep")) {
			gestionnaireFsv.waitUniqueId(uniqueId);
			endString=null;
		} else {
			gestionnaireFsv.setUniqueId(uniqueId);
			if (nameFonction.equals("SYS_RelanceApi")) {
				endString=gestionnaireFsv.SYS_RelanceApi(uniqueId);
			}else if (nameFonction.equals("SSV_LireCartePS")) 
				endString=gestionnaireFsv.SSV_LireCartePS(
						uniqueId,
						infoHttp.getKeyValue().get("NomRessourcePS").getContenu().toString(),
						infoHttp.getKeyValue().get("NomRessourceLecteur").getContenu().toString(),
						codePorteur);
			
			else if (nameFonction.equals("SSV_LireDroitsVitale")) 
				endString=gestionnaireFsv.SSV_LireDroitsVitale(
					uniqueId,
					infoHttp.getKeyValue().get("NomRessourcePS").getContenu().toString(),
					infoHttp.getKeyValue().get("NomRessourceLecteur").getContenu().toString(),
					infoHttp.getKeyValue().get("pcDateConsult").getContenu().toString(),
					codePorteur);
			else if (nameFonction.equals("SSV_DechargerBeneficiaires")) 
				endString=gestionnaireFsv.SSV_DechargerBeneficiaires(
					uniqueId,
					infoHttp.getKeyValue().get("NomRessourcePS").getContenu().toString(),
					infoHttp.getKeyValue().get("NomRessourceLecteur").getContenu().toString(),
					infoHttp.getKeyValue().get("numeroFacturation").getContenu().toString(),
					codePorteur);
			else if (nameFonction.equals("SSV_DechargerFSETLA"))  
				endString=gestionnaireFsv.SSV_DechargerFSETLA(
					uniqueId,
					infoHttp.getKeyValue().get("NomRessourcePS").getContenu().toString(),
					infoHttp.getKeyValue().get("NomRessourceLecteur").getContenu().toString(),
					infoHttp.getKeyValue().get("numeroFacturation").getContenu().toString(),
					codePorteur);
			else if (nameFonction.equals("callFsvClientWeb")) 
				endString=gestionnaireFsv.callFsvClientWeb(
					uniqueId,
					infoHttp.getKeyValue().get("url").getContenu().toString());								
			else if (nameFonction.equals("SSV_LireConfig")) 
				endString=gestionnaireFsv.SSV_LireConfig(uniqueId);
			else if (nameFonction.equals("controlePSS")) 
				endString=gestionnaireFsv.controlePSS(uniqueId,infoHttp.getKeyValue().get("modeBolean").getContenu().toString());
			else if (nameFonction.equalsIgnoreCase("PCSC_LireSlot")) 
				endString=gestionnaireFsv.PCSC_LireSlot(uniqueId);
			else if (nameFonction.equalsIgnoreCase("PCSC_GetAssertionCps"))
				endString=gestionnaireFsv.PCSC_GetAssertionCps(uniqueId,Long.valueOf(infoHttp.getKeyValue().get("cpsSlot").getContenu().toString()),
						infoHttp.getKeyValue().get("pinCode").getContenu().toString(),
						infoHttp.getKeyValue().get("fctTLSI").getContenu().toString(),
						infoHttp.getKeyValue().get("jSonParam").getContenu().toString());
			else if (nameFonction.equalsIgnoreCase("PCSC_GetCertificatCps"))
				endString=gestionnaireFsv.PCSC_GetCertificatCps(uniqueId,Long.valueOf(infoHttp.getKeyValue().get("cpsSlot").getContenu().toString()),
						infoHttp.getKeyValue().get("fctTLSI").getContenu().toString());
			else if (nameFonction.equalsIgnoreCase("PCSC_Login"))
				endString=gestionnaireFsv.PCSC_Login(uniqueId,Long.valueOf(infoHttp.getKeyValue().get("cpsSlot").getContenu().toString()),
						infoHttp.getKeyValue().get("pinCode").getContenu().toString());
			else if (nameFonction.equalsIgnoreCase("PCSC_Dmp"))
				endString=gestionnaireFsv.PCSC_Dmp(uniqueId,Long.valueOf(infoHttp.getKeyValue().get("cpsSlot").getContenu().toString()),
						infoHttp.getKeyValue().get("strEtape").getContenu().toString(),
						infoHttp.getKeyValue().get("pinCode").getContenu().toString());
			else if (nameFonction.equalsIgnoreCase("numerisePj"))
				endString=gestionnaireFsv.numerisePj(uniqueId);
		}
		// Holds the manager's reply, an empty string for an unknown name, or null for waitSrvRep;
		// run does not use this value.
		return endString;
	}
	
	/**
	 * Returns a temporary copy of a resource, or null. A classpath resource is copied only when it
	 * lives inside a jar. Otherwise the path is tried as a URL, and a bare path such as
	 * "/WebContent/..." has no protocol, so new URL throws and null is returned; run then falls
	 * back to fixed directories.
	 */
	public static File getRessource(String resource) {
		URL res;
		InputStream input;
		OutputStream outFile = null;

		res = ClientHandler.class.getResource(resource);

		if (res instanceof URL) {
			if (res.toString().startsWith("jar:")) {
				try {
					input = ClientHandler.class.getResourceAsStream(resource);
					// Each call creates a new temporary file, which is deleted only when the JVM
					// exits.
					File file = File.createTempFile("tempfile", ".tmp");
					outFile = new FileOutputStream(file);
					int read;
					byte[] bytes = new byte[1024];

					// Copies in chunks of at most 1024 bytes until the stream reports end of data
					// (-1).
					while ((read = input.read(bytes)) != -1) {
						outFile.write(bytes, 0, read);
					}
					file.deleteOnExit();
					input.close();
					if (outFile instanceof OutputStream)
						outFile.close();
					return file;
				} catch (IOException ex) {

				}
			}
		}
		// Reached for resources outside a jar, when the classpath lookup fails, or after a failed
		// jar copy; the string has to be an absolute URL with a protocol.
		try {
			res = new URL(resource);
			URLConnection yc=res.openConnection();
			input =yc.getInputStream();
			File file = File.createTempFile("tempfile", ".tmp");
			outFile = new FileOutputStream(file);
			int read;
			byte[] bytes = new byte[1024];
			System.out.print("Téléchargement de "+resource);
			
			int cpt=0;
			while ((read = input.read(bytes)) != -1) {
				outFile.write(bytes, 0, read);
				cpt++;
				// Prints a progress dot every 200 reads, that is at most every 200 KiB, since a
				// read can return fewer than 1024 bytes.
				if (cpt%200==0) System.out.print(".");
			}
			if (debug) System.out.println("");
			file.deleteOnExit();
			input.close();
			if (outFile instanceof OutputStream)
				outFile.close();
			return file;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		// Returned after any MalformedURLException or IOException, both of which are ignored.
		return null;
	}
	
	/**
	 * Holds what was parsed from one request: headers by name, the method, the path without its
	 * query, the multipart boundary and the fields. It is an inner class, so each instance belongs
	 * to a ClientHandler.
	 */
	class InfoHttp{
		/**
		 * Header names are compared without regard to case, and a header that appears more than
		 * once keeps every value in arrival order.
		 */
		private Map<String,ArrayList<String>> mapHeader=new TreeMap<String,ArrayList<String>>(String.CASE_INSENSITIVE_ORDER);
		private String method="";
		private String queryString="";
		/**
		 * Fields from the query string, the form body and multipart parts share this map; a key
		 * seen again gets its value appended after a CRLF.
		 */
		private Map<String,MessageHttp>listKeyValue=new HashMap<String,MessageHttp>();
		private String boundary="";
		
		public void setMethod(String method) {
			this.method=method;
		}
		/**
		 * Splits at the first colon only and trims the value, e.g. "Host: h:80" gives the key
		 * "Host" with the value "h:80". A line without a colon is ignored.
		 */
		public void decodeHeader(String info) {
			int debut=info.indexOf(':');
			String suite;
			if ((debut!=-1)) {
				suite=info.substring(0,debut);
				ArrayList<String> listValue=mapHeader.get(suite);
				if (listValue==null) {
					mapHeader.put(suite,listValue=new ArrayList<String>());	
				}
				listValue.add(info.substring(debut+1).trim());
			}
			
		}
		/**
		 * Returns null for a header that was not sent, which is why callers check the result with
		 * instanceof.
		 */
		public ArrayList<String>getHeader(String key){
			return mapHeader.get(key);
		}
		/**
		 * Without a Content-Type header the list is null and this call throws; isMultiPart depends
		 * on its catch to turn that into false.
		 */
		public String getContentType() {
			ArrayList<String> liste=mapHeader.get("Content-Type");
			if (liste.size()!=0) {
				return liste.get(0);
			}
			return null;
		}
		/**
		 * Example: "multipart/form-data; boundary=\"abc\"" gives true and sets the boundary to
		 * abc; splitting with a limit of 2 keeps any '=' inside the boundary value. The boundary
		 * is reset on every call.
		 */
		public boolean isMultiPart(){
			String[]listeContent;
			boolean multiPart=false;
			int i;
			try {
				boundary="";
				
				listeContent=getContentType().split(";");
				String []chaineValue;
				for(i=0;i<listeContent.length;i++) {
					chaineValue=listeContent[i].trim().split("=",2);
					if (chaineValue[0].equalsIgnoreCase("multipart/form-data")) {
						multiPart=true;
						continue;
					}
					if (chaineValue[0].equalsIgnoreCase("boundary")) {
						boundary=chaineValue[1].replace("\"", "");
						continue;
					}
				}
			}catch(Exception e) {}
			return multiPart;
		}
		public String getBoundary() {
			return boundary;
		}
		/**
		 * Splits at the first '?'. Example: "/wsLocal?fonction=x&uniqueId=7" stores the path
		 * "/wsLocal" and adds the fields fonction and uniqueId. Query fields are added before the
		 * body is parsed, so a body field with the same name is appended after them.
		 */
		public void setQueryString(String queryString) {
			int debut=queryString.indexOf('?');
			if (debut==-1) this.queryString=queryString;
			else {
				addKeyValue(queryString.substring(debut+1));
				this.queryString=queryString.substring(0,debut);
			}
		}
		/**
		 * Pairs are split on '&' and then at the first '='; a piece with no '=' becomes a key with
		 * an empty value. URLDecoder turns '+' into a space and decodes %XX. When a bad escape
		 * makes it throw, both key and value are stored raw. Example: "a=1&b&c=%zz" gives a="1",
		 * b="" and c="%zz".
		 */
		public void addKeyValue(String stringUrl) {
			int debut;
			// adresse url
			for(String valeur:stringUrl.split("&")) {
				debut=valeur.indexOf('=');
				if (debut!=-1) {
					try {
						addKeyValue(URLDecoder.decode(valeur.substring(0,debut), StandardCharsets.UTF_8), URLDecoder.decode(valeur.substring(debut+1), StandardCharsets.UTF_8));
					} catch (IllegalArgumentException e) {
						addKeyValue(valeur.substring(0,debut), valeur.substring(debut+1));
					}
				}else addKeyValue(valeur, "");
			}
		}
		/**
		 * Creates the entry on the first use of a key and appends to it afterwards, with a CRLF
		 * before each value after the first. Example: "a=1&a=2" gives "1\r\n2". Appending an empty
		 * value to an empty entry leaves it empty.
		 */
		public MessageHttp addKeyValue(String key,String value) {
			MessageHttp messageHttp;
			StringBuilderCustom strBuild;
			
			messageHttp=listKeyValue.get(key);
			if (messageHttp==null) {
				listKeyValue.put(key, messageHttp=new MessageHttp());	
			}
			strBuild = messageHttp.getContenu();
			if (strBuild.length()!=0) strBuild.append("\r\n");
			strBuild.append(value);
			return messageHttp;
		}
		public String getMethod() {
			return method;
		}
		public String getQueryString() {
			return queryString;
		}
		/**
		 * Returns the live map, so changes made by callers show up in later lookups.
		 */
		public Map<String,MessageHttp> getKeyValue(){
			return listKeyValue;
		}
	}
	/**
	 * Sends "getInstance" to the manager. When the cookie is empty or unchanged, the library is
	 * reloaded if the result equals "initenv". It returns true whenever the send succeeded,
	 * whatever the cookie check found. On failure it sets -999 on the given element and returns
	 * false.
	 */
	private static boolean getInstanceConnexion(String uniqueId,GestionnaireFsv gestionnaireFsv,Element rootApi,String strCookieInit) {
		FluxFsvRetour result;
		String fonction="getInstance";
		String strCookie;
		
		if (gestionnaireFsv.sendFileToUrl(uniqueId,fonction,"","")) {
			
			// test sur le cookie
			strCookie=getCookie(gestionnaireFsv, strCookieInit);
			if (strCookieInit.length()==0 || strCookieInit.equals(strCookie)) {		
				if (debug) System.out.println("OK TO CONINUE");
				result=gestionnaireFsv.getResult(); 
				if (result.equals("initenv")) gestionnaireFsv.loadBib(false,false);
			}
			return true;
		} else {
			rootApi.setAttribute("codeRetour", "-999");
			rootApi.setAttribute("texte", "Problème accès distant");
			return false;
		}
	}
	/**
	 * Looks for a Set-Cookie entry (name compared without regard to case) in the manager's last
	 * response headers and takes the JSESSIONID from the first value only. The last matching piece
	 * wins. When there is no header map, no Set-Cookie or no JSESSIONID, the given default is
	 * returned. Example: "JSESSIONID=ab12; Path=/" gives "ab12".
	 */
	private static String getCookie(GestionnaireFsv gestionnaireFsv,String strCookieInit) {
		String strCookie=strCookieInit;
		String []keyValue;
		Object retourHeader = gestionnaireFsv.getPropertiesUrlreturn();		
		if (retourHeader instanceof Map) {	
			Map<String,List<String>> rh=(Map<String,List<String>>)retourHeader;							
			for(Entry<String, List<String>> headerReturn:rh.entrySet()) {
				try {
					if (headerReturn.getKey().equalsIgnoreCase("Set-Cookie")) {
						String []liste=headerReturn.getValue().get(0).split(";");
						for(int index=0;index<liste.length;index++) {
							// split("=") drops trailing empty strings, so "JSESSIONID=" with no
							// value makes keyValue[1] throw; the catch skips it and the default
							// remains.
							keyValue=liste[index].trim().split("=");
							if (keyValue[0].equalsIgnoreCase("JSESSIONID")) {
								strCookie=keyValue[1];
							}
						}
					}
				}catch(Exception e) {}
			}
			return strCookie;
		}
		return strCookie;
	}
	
	
}
