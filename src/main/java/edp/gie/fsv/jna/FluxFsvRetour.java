/*
 * Accumulates a native call's textual reply in a buffer along with its status code and function
 * name, then renders it. Callers append chunks, set the status and name, then call toString or
 * toStringBuilderCustom. With autonome set, rendering decodes the buffer through FsvDecode and
 * rebuilds its groups as XML; otherwise the raw buffer is returned.
 */
package edp.gie.fsv.jna;

import edp.fsv.gestion.FsvDecode;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mvc.outil.xml.XmlDocument;
import mvc.system.StringBuilderCustom;

import org.w3c.dom.Element;

public class FluxFsvRetour implements Serializable
{
	private static final long serialVersionUID = 1L;
	private StringBuilderCustom res = new StringBuilderCustom();
	private int apiret=0;
	private String mot="";
	private boolean autonome=false;
	private boolean modeEncode=false;

	public FluxFsvRetour()
	{
		res = new StringBuilderCustom();
	}
	public StringBuilderCustom getObjectResult()
	{
		return res;
	}
	public void setAutonome(boolean autonome)
	{
		this.autonome = autonome;
	}
	public boolean isAutonome()
	{
		return autonome;
	}
	/**
	 * Widened to int, so the value stays between -32768 and 32767 until rendering shifts it.
	 */
	public FluxFsvRetour setRet(short ret)
	{
		apiret= ret;
		return this;
	}
	public FluxFsvRetour setMot(String mot)
	{
		this.mot = mot;
		return this;
	}
	public int  getCodeRetourApi()
	{
		return apiret;
	}
	public String getMot()
	{
		return mot;
	}
	public FluxFsvRetour append(String  inputLine)
	{
		res.append(inputLine);
		return this;
	}
	public FluxFsvRetour append(StringBuilder  inputLine)
	{
		res.append(inputLine);
		return this;
	}
	public void setLength(int i)
	{
		res.setLength(i);
	}
	public String toString()
	{
		return toStringBuilderCustom().toString();
	}
	public StringBuilderCustom toStringBuilderCustom()
	{
		if (isAutonome())
		{
			FsvDecode decodeFsv;
			try
			{
				decodeFsv = new FsvDecode(null,res);
				List<Map<String,Object>> el = decodeFsv.getListeGroupeRetour();
				// the API return code is an unsigned short
				if (apiret<0) apiret+=65536;
				// Example: (short)-1 is stored as -1 and becomes 65535; the field itself is
				// rewritten, so later renderings skip the shift.
				XmlDocument fsvTraitement=new XmlDocument("api");
				Element ndBase = fsvTraitement.getDocument().getDocumentElement();
				ndBase.setAttribute("error", String.valueOf(apiret));
				ndBase.setAttribute("fonction", mot);

				if (el != null)
				{
					// A null group list leaves just the api root.
					int size = el.size();
					for (int index=0;index <size;index++)
					{
						Map<String,Object> detail_bloc = el.get(index);
						Element ndGroupe = fsvTraitement.creeNoeud("groupe");
						// Each decoded group maps 'groupe' to its name and 'contenu' to field
						// values keyed by integer index.
						String groupe = detail_bloc.get("groupe").toString();
						ndGroupe.setAttribute("value", groupe);
						@SuppressWarnings("unchecked")
						Map<Integer,String> infoBloc = (HashMap<Integer,String>) detail_bloc.get("contenu");
						Iterator<Map.Entry<Integer, String>> iterListe = infoBloc.entrySet().iterator();
						while (iterListe.hasNext())
						{
							Map.Entry<Integer,String> retIte = iterListe.next();
							// One champ child per field, in the map's iteration order, with its
							// key written as a decimal string.
							Element ndc = fsvTraitement.creeNoeud(ndGroupe,"champ");
							ndc.setAttribute("index",String.valueOf(retIte.getKey()));
							ndc.setAttribute("valeur",retIte.getValue());
						}
					}
				}
				return fsvTraitement.saveXmlCustom();
			}
			catch (IOException e)
			{
				// A decode failure reaches the caller with its cause.
				throw new IllegalStateException(e);
			}
		}
		// Without autonome the live buffer is returned, so a caller's edits to it change this
		// object.
		return res;
	}
	public FluxFsvRetour setModeEncode(boolean modeEncode)
	{
		this.modeEncode = modeEncode;
		return this;
	}
	public boolean isModeEncode()
	{
		return modeEncode;
	}
}
