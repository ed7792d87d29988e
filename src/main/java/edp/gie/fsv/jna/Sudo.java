/*
 * Runs a command under sudo, feeding the stored password on standard input and echoing the
 * command's output and error lines to the console. Set the password before calling exec. exec
 * catches any Exception and only prints it, so callers see no failure.
 */
package edp.gie.fsv.jna;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Sudo 
{
	private String passWord="";
	
	private boolean passDem = false;

	public static void main(String[] args)
	{
		// The class holds the range '+' to ':' (covering ',', '-', '.', '/' and digits) plus ';'
		// and backslash, so this prints a, b, d, t, y, p, ll, oo.
		String liste = "A+b-d:t,y;p/ll\\oo";
		liste = liste.toLowerCase();
		String[] listeR = liste.split("[\\+-:,;/\\\\]");
		for (int index=0;index < listeR.length ;index++)
			System.out.println(listeR[index]);
		
	}
	public void exec(String cmd)
	{
		try 
		{
			String cmdline="sudo -S "+cmd;
			// exec(String) splits cmdline on whitespace with no shell, so quotes or pipes in cmd
			// pass as literal words.
			Process process = Runtime.getRuntime().exec(cmdline);
			OutputStream stdin = process.getOutputStream();
			InputStream stderr = process.getErrorStream();
			InputStream stdout = process.getInputStream();
			System.out.println(cmdline);
			// sudo -S reads the password from standard input
			stdin.write(getPassWord().getBytes());
			stdin.flush();
			BufferedReader reader = null;
			reader = new BufferedReader(new InputStreamReader(stdout));
			String lineRead = null;
			while ((lineRead = reader.readLine()) != null) 
				System.out.println("lineRead 1 ="+lineRead);
			reader.close();
			try
			{
				stdin.write(getPassWord().getBytes());
				stdin.flush();
			}
			catch (IOException e)
			{
				// The command may already have ended once its standard output is read.
			}
			reader = new BufferedReader(new InputStreamReader(stderr));

			lineRead = null;
			while ((lineRead = reader.readLine()) != null) 
				System.out.println("lineRead="+lineRead);
			reader.close();
			try
			{
				stdin.close();
			}
			catch (IOException e)
			{
				// Closing flushes the password left unwritten to an ended command.
			}
			process.waitFor();
		}
		catch (Exception e) 
		{
			System.out.println(e);
		}
	}	
	public void setPassDem(boolean passDem)
	{
		this.passDem = passDem;
	}
	public boolean isPassDem() 
	{
		return passDem;
	}
	public void setPassWord(String passWord)
	{
		this.passWord = passWord;
	}
	public String getPassWord()
	{
		// The trailing newline ends the line that sudo -S reads.
		return passWord+"\n";
	}
}
