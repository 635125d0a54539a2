/*
 * Opens a read-write MIDP socket connection and exposes its data streams. open connects, sets the
 * linger and keepalive options, opens the input stream and then the output stream, and logs the
 * resulting socket options. It returns false if connecting or opening a stream fails, while
 * failures in setting or logging options are only logged.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class SocketStream {

   /**
    * Set by open; null until a connection succeeds.
    */
   SocketConnection socket;

   /**
    * Read side, opened before the output stream.
    */
   DataInputStream inputStream;

   DataOutputStream outputStream;

   public final boolean open(String url) {
      long startTime = -1L;

      try {
         Log.trace("Opening socket");
         startTime = System.currentTimeMillis();
         this.socket = (SocketConnection) Connector.open("socket://" + url, Connector.READ_WRITE, true);
         Log.trace(" ...socket OK. Time to open (ms): " + (System.currentTimeMillis() - startTime));
      } catch (Throwable e) {
         Log.fatal(" ...Failed to open socket, after (ms): " + (System.currentTimeMillis() - startTime), e);
         e.printStackTrace();
         return false;
      }

      // Option failures are logged and ignored, and the connection is still used.
      try {
         // LINGER of 5 seconds; KEEPALIVE is enabled with a non-zero value.
         this.socket.setSocketOption((byte) 1, 5);  // linger
         this.socket.setSocketOption((byte) 2, 2);  // keepalive
      } catch (Exception e) {
         Log.info("Socket option fail", e);
      }

      // If a stream fails to open, open returns false and the socket field stays set.
      try {
         Log.trace("Opening I/O streams");
         this.inputStream = ((InputConnection) this.socket).openDataInputStream();
         Log.trace(" ...input OK");
         this.outputStream = ((OutputConnection) this.socket).openDataOutputStream();
         Log.trace(" ...output OK");
      } catch (IOException e) {
         Log.error("Socket stream opening fail", e);
         return false;
      }

      SocketStream stream = this;
      // This block only logs the effective options. Any error in it is printed, and open still
      // returns true.
      if (this.socket != null) {
         try {
            Log.warn("KEEPALIVE " + stream.socket.getSocketOption((byte) 2));
            Log.warn("LINGER " + stream.socket.getSocketOption((byte) 1));
            Log.warn("SNDBUF " + stream.socket.getSocketOption((byte) 4));
            Log.warn("RCVBUF " + stream.socket.getSocketOption((byte) 3));
            Log.warn("DELAY " + stream.socket.getSocketOption((byte) 0));
            Log.warn("Input stream mark supported " + stream.inputStream.markSupported());
            Log.warn("------------------- X ----------------\n");
         } catch (Throwable e) {
            Throwable error = e;
            error.printStackTrace();
         }
      }

      return true;
   }

   /**
    * Returns the local address of the socket.
    *
    * @return the local address, or null if the socket is not open or the lookup fails
    */
   public final String getLocalAddress() {
      String result = null;
      if (this.socket != null) {
         try {
            result = this.socket.getLocalAddress();
         } catch (IOException ex) {

         }
      }
      return result;
   }
}
