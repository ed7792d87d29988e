/*
 * Holds one request parameter or multipart part: its text in a StringBuilderCustom, plus a file
 * name and content type that are empty by default.
 */
package edp.socket;

import mvc.system.StringBuilderCustom;

public class MessageHttp {
	private StringBuilderCustom contenu = new StringBuilderCustom();
	private String fileName="";
	private String contentType="";
	public void setContenu(String contenu) {
		this.contenu.setLength(0);
		this.contenu.append(contenu);
	}
	/**
	 * Replaces the builder itself, so later appends reach the caller's builder; the String
	 * overload instead copies into the existing one.
	 */
	public void setContenu(StringBuilderCustom contenu) {
		this.contenu = contenu;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public void setFileName(String filename) {
		this.fileName=filename;
	}
	public StringBuilderCustom getContenu() { return contenu;}
	public String getFileName() {return fileName;}
	public String getContentType() { return contentType; }
}
