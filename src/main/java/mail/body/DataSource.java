/*
 * Body part contract: write the bytes, and report size, encoding and name.
 */
package mail.body;

import java.io.IOException;
import java.io.OutputStream;

public interface DataSource {
  public void writeTo(OutputStream out) throws IOException;
  public long getSize();
  public String getEncoding();
  public String getName();
}
