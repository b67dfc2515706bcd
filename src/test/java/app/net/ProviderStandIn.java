/*
 * Starts a test server script as a child Java process on a loopback port and blocks until that
 * port accepts connections, so a test can use url at once. The server's output goes to
 * target/provider-<port>.log, and close() destroys the process.
 */
package app.net;

import java.io.File;
import java.net.Socket;
import java.net.ServerSocket;

/** Test helper: runs a stand-in server of stubs/ (the IPTV provider unless named) on a free loopback port as a child process. */
public final class ProviderStandIn implements AutoCloseable {
    public final int port;
    public final String url;
    private final Process process;

    public ProviderStandIn(String dataDir) throws Exception {
        this("stubs/provider/IptvProviderServer.java", dataDir);
    }

    public ProviderStandIn(String server, String dataDir) throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed again so the child process
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                server, dataDir, String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/provider-" + port + ".log")).start();
        // Tries to connect every 200 ms for up to 30 s, and gives up early if the child process
        // has already exited.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("stand-in did not start");
            }
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
