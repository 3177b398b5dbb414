/*
 * Supplies text as a message part. The text is encoded to bytes once in the constructor, and each
 * write copies from that array, so writeTo can be called more than once.
 */
package mail.body;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import content.AbstractDataSource;

import encoding.CharsetConstants;

import mime.MediaType;

public class TextDataSource extends AbstractDataSource
{
  public final byte[] data;

  @Deprecated
  public TextDataSource(String txt, String subType, Charset encoding)
  {
    // The charset is read back from the media type built from subType and encoding, with
    // CharsetConstants.DEFAULT as the fallback when it has none. An unknown charset name becomes
    // an unchecked UnsupportedCharsetException.
    super(MediaType.create(subType, encoding));
    Charset enc = MediaType.create(subType, encoding).charset;
    if (enc == null) {
      enc = CharsetConstants.DEFAULT;
    }
    String encName = enc.name();
    try {
      this.data = txt.getBytes(encName);
    } catch (UnsupportedEncodingException ex) {
      throw new UnsupportedCharsetException(encName);
    }
  }

  @Deprecated
  public TextDataSource(String txt)
  {
    this(txt, "text/plain", CharsetConstants.DEFAULT);
  }

  @Override
  public void writeTo(OutputStream out)
    throws IOException
  {
    InputStream in = new ByteArrayInputStream(data);
    byte[] buf = new byte[4096];
    for (;;) {
      int len = in.read(buf);
      if (len == -1)
        break;
      out.write(buf, 0, len);
    }
    out.flush();
  }

  @Override
  public long getSize()
  {
    // Counts encoded bytes, not characters, so é in UTF-8 counts as 2.
    return data.length;
  }

  @Override
  public String getEncoding() {
    return "8bit";
  }

  @Override
  public String getName()
  {
    return null;
  }
}
