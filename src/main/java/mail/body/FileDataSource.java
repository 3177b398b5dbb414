/*
 * Supplies a file's contents as a binary message part, read fresh from disk on each write.
 */
package mail.body;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import content.AbstractDataSource;

import mime.MediaType;

public class FileDataSource extends AbstractDataSource
{
  public final File file;
  public final String name;

  /**
   * Uses MediaType.BINARY and the file's own name.
   */
  public FileDataSource(File f)
  {
    super(MediaType.BINARY);
    this.file = f;
    name = f.getName();
  }

  public FileDataSource(File f, MediaType type, String name)
  {
    super(type);
    this.file = f;
    this.name = name;
  }

  @Override
  public void writeTo(OutputStream out)
    throws IOException
  {
    // Copies the file in 4096-byte chunks and then flushes. The input is closed in finally, while
    // out stays open for the caller.
    InputStream in = new FileInputStream(file);
    try {
      byte[] buf = new byte[4096];
      for (;;) {
        int len = in.read(buf);
        if (len == -1)
          break;
        out.write(buf, 0, len);
      }
      out.flush();
    } finally {
      in.close();
    }
  }

  @Override
  public long getSize()
  {
    // The size is read from the file at call time; File.length gives 0 when the file does not
    // exist.
    return file.length();
  }

  @Override
  public String getEncoding() {
    return "binary";
  }

  @Override
  public String getName()
  {
    return this.name;
  }
}
