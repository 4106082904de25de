/*
 * Static helpers that write a stream to a file and turn text into a file-name-safe form, keeping
 * letters, digits and - . _ ~ + space and apostrophe.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	public FileUtil() {
	}

   /**
    * Reads 8 KB chunks until read returns -1 and returns the bytes copied; neither stream is
    * closed here.
    */
   public static int copyStream(OutputStream dest, InputStream src) throws IOException {
      byte[] buf = new byte[8192];
      int total = 0;

      int n;
      while ((n = src.read(buf)) != -1) {
         dest.write(buf, 0, n);
         total += n;
      }

      return total;
   }

	/**
	 * Replaces characters that are not safe in a file name; a replacement of '*' drops them
	 * @param name  a String to be checked
	 * @return a new (or same) String
	 */
	public static String replaceUnsafe(String name, char replacement) {
		// When every character is already safe, the same String instance comes back.
		if (isSafeString(name)) {
			return name;
		}

		final StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			if (!isSafeChar(c)) {
				c = replacement;
			}
			// With '*' as the replacement, unsafe characters vanish: "a/b" gives "ab", while '_'
			// would give "a_b".
			if (c != '*') {
				sb.append(c);
			}
		}

		return sb.toString();
	}

	public static void writeToFile(InputStream stream, File file) throws IOException {

		// A ByteArrayInputStream is already in memory, so only other streams get a buffer.
		final InputStream in = (stream instanceof ByteArrayInputStream) ? stream : new BufferedInputStream(stream);
		final OutputStream out = new FileOutputStream(file);
		try {
			FileUtil.copyStream(out, in);
		} finally {
			// The file stream is closed even when the copy throws; the input stream is left open
			// for the caller.
			out.close();
		}
	}

	private static boolean isSafeChar(char ch) {
		if (Character.isLetterOrDigit(ch)) return true;
		switch (ch) {
			case '-':
			case '.':
			case '_':
			case '~':
			case '+':
			case ' ':
			case '\'':
				return true;
			default:
				return false;
		}
	}

	public static String getExtension(String str) {
		String ext = "";
		if (str == null) return ext;
		int i = str.lastIndexOf('.');
		// A leading dot or a trailing dot yields no extension: ".wav" and "a." give "", "a.b.mid"
		// gives "mid".
		if (i > 0 && i < str.length() - 1) {
			ext = str.substring(i + 1);
		}
		return ext;
	}


	public static String toSafeFileName(String path) {
		return replaceUnsafe(path, '*');
	}

	public static boolean isSafeString(String s) {
		int n = s.length();
		for (int i = 0; i < n; i++) {
			if (!isSafeChar(s.charAt(i))) return false;
		}
		return true;
	}
} // end class
