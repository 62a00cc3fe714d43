/*
 * Stand-in for Papertrail's log destination: a TLS syslog receiver on this machine that keeps
 * the lines it is sent (and prints them when run as its own process).
 */
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class SyslogReceiver {
    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final int requestedPort;
    private SSLServerSocket serverSocket;

    public SyslogReceiver(int port) {
        this.requestedPort = port;
    }

    public SyslogReceiver start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(Backend.KEY_STORE)) {
            keyStore.load(in, Backend.PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, Backend.PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Listens on localhost only, unlike Papertrail's destinations, which are remote hosts.
        serverSocket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(requestedPort, 50, InetAddress.getByName("localhost"));
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread reader = new Thread(() -> read(socket));
                    reader.setDaemon(true);
                    reader.start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    private void read(Socket socket) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Each newline-terminated line is kept whole, syslog header included, whereas
            // Papertrail parses the header into its fields.
            while ((line = in.readLine()) != null) {
                lines.add(line);
                System.out.println("papertrail: " + line);
            }
        } catch (Exception ignored) {
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws Exception {
        serverSocket.close();
    }
}
