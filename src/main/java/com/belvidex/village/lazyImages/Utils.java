/*
 * Copies an input stream to an output stream in 1024-byte chunks until read returns -1; neither
 * stream is closed here, so callers close them.
 */
package com.belvidex.village.lazyImages;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
		
		
		public static void CopyStream(InputStream inputStream,OutputStream os)
		{
			try
			{
				byte[] buffer = new byte[1024];
				int len = inputStream.read(buffer, 0, buffer.length);
				while ((len) != -1) {
					os.write(buffer, 0, len);
					len = inputStream.read(buffer);
				}
			}catch (Exception e) {
				
			}
		}
	}
