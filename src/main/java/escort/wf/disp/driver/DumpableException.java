/*
 * Turns an exception's stack trace into text on first toString: the trace is printed into a
 * StringBuilder byte by byte, cached, and the exception reference dropped, so later calls return
 * the cached text.
 */
package escort.wf.disp.driver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

class DumpableException {
  private Exception source;
  private String message;

  DumpableException(Exception source) {
    this.source = source;
  }

  @Override
  public String toString() {
    if( message == null ) {
      StringBuilder messageBuilder = new StringBuilder();
      source.printStackTrace(new PrintStream(new OutputStream() {
        @Override
        public void write(int chr) throws IOException {
          messageBuilder.append((char)chr);
        }
      }));
      message = messageBuilder.toString();
      source = null;
    }
    return message;
  }
}
