import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable
{
	public static String[] str = new String[112];

	public static void
	loadStrings(String format)
	throws IOException
	{
		InputStream is;
		if ((is = StringTable.class.getResourceAsStream(format)) != null) {
			DataInputStream dis = new DataInputStream(is);
			String lens;
			String all;
			try {
				all = dis.readUTF();
				lens = dis.readUTF();
			} finally {
				dis.close();
			}
			int len;
			if ((len = lens.length()) == 112) {
				int offset = 0;
				int l;
				for (int key = 0; key < 112; key++) {
					l = lens.charAt(key) & 0xffff;
					str[key] = all.substring(offset, offset + l);
					offset += l;
				}
			} else {
				throw new IOException("Wrong string count: " + len);
			}
		} else {
			throw new IOException(format + ": File not found");
		}
	}
	
} /* class StringTable */
