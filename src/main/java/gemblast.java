/*
 * Constructing the MIDlet shows a GemBlastCanvas and runs it on its own thread, while the
 * lifecycle callbacks do nothing. loadResource reads a bundled resource into a byte array over
 * fresh streams: it sizes the resource by skipping, recounts by reading when that total is 32768,
 * then fills the buffer.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class gemblast extends MIDlet
{
	public static Display disp;
	/**
	 * Set by the constructor so other code can reach the MIDlet and its Display statically.
	 */
	public static gemblast instance;

	//  Main Stub
	public static void main (String[] args)
	{
	}

	public gemblast ()
	{
		instance = this;

		disp = Display.getDisplay (this);

		GemBlastCanvas game = new GemBlastCanvas ();
		Thread loop = new Thread(game);

		disp.setCurrent (game);
		loop.start ();
	}

	public void startApp ()
	{
	}

	public void pauseApp ()
	{
	}

	public void destroyApp (boolean unconditional)
	{
	}

	public static byte[] loadResource (String file)
	{
			byte[] bytes = null;

			try
			{
					if (file == null)       return null;

					InputStream is = Runtime.getRuntime().getClass().getResourceAsStream( file );

					if (is == null)         return null;

					//  Check Size
					int filesize = 0;
					long skipped;
					while ((skipped = is.skip (100000)) > 0)  filesize += (int) skipped;
					is.close ();

					if (filesize < 1)       return null;

					//  skip() may stop at 32768; count the real size by reading
					if (filesize == 32768)
					{
							filesize = 0;
							is = Runtime.getRuntime().getClass().getResourceAsStream( file );
							int read = 0;
							byte[] tmpb = new byte[4096];

							while ((read = is.read(tmpb, 0, 4096)) != (-1))
							{
									filesize += read;
							}

							is.close ();
					}

					//  Read File
					is = Runtime.getRuntime().getClass().getResourceAsStream( file );
					bytes = new byte[filesize];
					filesize = 0;
					int read = 0;

					do
					{
							// A read may return fewer bytes than asked, so the offset advances
							// until the buffer is full or the stream ends.
							read = is.read (bytes, filesize, bytes.length - filesize);
							filesize += read;
					} while ((read != (-1)) && (filesize < bytes.length));

					is.close ();
			} catch (Exception e) { bytes = null; }

			return bytes;
	}

}
