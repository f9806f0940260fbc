// Stand-in for the Shadowsocks traffic engine, which on a phone carries the VPN interface's packets
// through the encrypted stream to the server. That engine is native code for a device; this
// replacement only opens a plain socket to the server and relays and counts the bytes that pass
// each way until it is stopped. It does no encryption.
package shadowsocks;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SSTunnel {
    public volatile long rx, tx;
    public volatile IOException error;
    private final Socket socket = new Socket();

    /** Connects to the server, keeping the socket outside the VPN, and starts relaying. */
    public SSTunnel(VpnService service, ParcelFileDescriptor tun, String host, int port) throws IOException {
        service.protect(socket);
        socket.connect(new InetSocketAddress(host, port), 10000);
        relay(socket.getInputStream(), tun == null ? null : new FileOutputStream(tun.getFileDescriptor()), true);
        if (tun != null) {
            relay(new FileInputStream(tun.getFileDescriptor()), socket.getOutputStream(), false);
        }
    }

    /** False once the server closed the stream or it failed; error then tells why. */
    public boolean isAlive() {
        return error == null;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    private void relay(final InputStream in, final OutputStream out, final boolean received) {
        new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        if (out != null) out.write(buf, 0, n);
                        if (received) rx += n; else tx += n;
                    }
                    error = new IOException("Connection closed by server");
                } catch (IOException e) {
                    error = e;
                }
            }
        }).start();
    }
}
