/*
 * Socket subclass whose only constructor creates an unconnected socket.
 */
package edp.gie.fsv.jna;

import java.net.Socket;

public class MySocket  extends Socket 
{
	public MySocket() 
	{
		super();
	}
}
