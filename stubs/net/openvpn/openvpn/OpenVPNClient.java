// Stand-in for the OpenVPN protocol core, a native engine that no package here provides. It reads
// the "remote host port" line of the profile, resolves the host, connects over plain TCP, sends the
// user name and password as two lines (the real core carries them inside its TLS channel), reports
// the steps a real session goes through as events, and holds the connection until the server closes
// it or stop() is called. It negotiates nothing: the assigned address is a fixed one of its own.
package net.openvpn.openvpn;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNClient implements Runnable {

    public interface Callback {
        boolean protect(Socket socket);

        void event(String name, String info);

        void log(String line);
    }

    private final String profile, username, password;
    private final Callback callback;
    private final Socket socket = new Socket();

    public OpenVPNClient(String profile, String username, String password, Callback callback) {
        this.profile = profile;
        this.username = username;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            String host = null;
            int port = 1194;
            for (String line : profile.split("\n")) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("remote") && words.length > 1) {
                    host = words[1];
                    if (words.length > 2) port = Integer.parseInt(words[2]);
                    break;
                }
            }
            if (host == null) throw new IOException("No remote in profile");
            callback.event("RESOLVE", host);
            InetAddress address = InetAddress.getByName(host);
            callback.event("WAIT", "");
            callback.protect(socket);
            callback.event("CONNECTING", address.getHostAddress() + ":" + port);
            socket.connect(new InetSocketAddress(address, port), 10000);
            callback.event("GET_CONFIG", "");
            OutputStream out = socket.getOutputStream();
            out.write((username + "\n" + password + "\n").getBytes("UTF-8"));
            out.flush();
            callback.log("SENT CONTROL: 'PUSH_REQUEST'");
            callback.event("ASSIGN_IP", "10.8.0.2");
            callback.event("CONNECTED", username + "@" + host + ":" + port);
            byte[] buf = new byte[4096];
            while (socket.getInputStream().read(buf) != -1) {
            }
        } catch (Exception e) {
            callback.log(e.toString());
        }
        stop();
        callback.event("DISCONNECTED", "");
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
