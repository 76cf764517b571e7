/*
 * Describes one input by exactly one of a name string, URL, file, byte array or stream. Each
 * constructor fills only its own field and leaves the others null, so readers must check which one
 * is set.
 */
package unnamed;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public final class DataSource
{
	public String password;

	public URL url;

	public File file;

	public byte[] bytes;

	public InputStream stream;

	public String name;

	/**
	 * The alias argument is never stored; every constructor sets password to null.
	 */
	public DataSource(String uri, String alias)
	{
		// The string form goes into name, not url, and is kept unparsed.
		this.name = uri;
		this.password = null;
	}

	public DataSource(File file, String alias)
	{
		this.file = file;
		this.password = null;
	}

	public DataSource(byte[] bytes, String alias)
	{
		this.bytes = bytes;
		this.password = null;
	}

	public DataSource(InputStream stream, String alias)
	{
		this.stream = stream;
		this.password = null;
	}

	public DataSource(URL url, String alias)
	{
		this.url = url;
		this.password = null;
	}
}
