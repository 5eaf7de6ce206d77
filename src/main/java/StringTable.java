/*
 * Fills a fixed 112-entry table from a resource holding two UTF strings: all entries joined
 * together, then one char per entry giving that entry's length. Entries are cut from the text in
 * order. A missing resource or a length string of the wrong size throws IOException.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable
{
	public static String[] str = new String[112];

	public static void
	loadStrings(String path)
	throws IOException
	{
		InputStream is;
		if ((is = StringTable.class.getResourceAsStream(path)) != null) {
			DataInputStream dis = new DataInputStream(is);
			String lengths;
			String text;
			try {
				text = dis.readUTF();
				lengths = dis.readUTF();
			} finally {
				dis.close();
			}
			int len;
			if ((len = lengths.length()) == str.length) {
				int offset = 0;
				int length;
				for (int index = 0; index < str.length; index++) {
					length = lengths.charAt(index) & 0xffff;
					str[index] = text.substring(offset, offset + length);
					offset += length;
				}
			} else {
				throw new IOException("Wrong string count: " + len);
			}
		} else {
			throw new IOException(path + ": File not found");
		}
	}
	
} /* class StringTable */
