/*
 * Runs PortForwarder end to end. Most tests write a port-forward.yml into a temporary working
 * directory, start the forwarder's main in a child JVM through service(), then poll that child's
 * merged output file for expected log markers and push bytes through the forwarded ports to
 * loopback echo peers. One test instead calls the static start and stop in this JVM and captures
 * System.err. Every server, socket and child process created goes into the shared opened list,
 * which closeAll drains after each test. Services go in at the front, so child processes are
 * destroyed before the peers they relay to.
 */
package com.syteRel.service.portforward;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per job of the service, run as its users run it: PortForwarder's main in a child JVM
 * whose working directory holds the test's port-forward.yml, with echo targets on 127.0.0.1.
 */
class PortForwarderTest {

    /**
     * Every peer, client and taken port binds to this address, so the tests never open a port on
     * other interfaces.
     */
    private static final String LOOPBACK = "127.0.0.1";
    /**
     * Upper bound for log polling, process exit and port release, so a child JVM must start and
     * load its config within 20 seconds.
     */
    private static final long WAIT_MS = 20_000;

    @TempDir
    Path dir;
    /**
     * Echo threads append accepted sockets while the test thread runs, and a copy-on-write list
     * lets closeAll iterate over a stable snapshot while that happens.
     */
    private final List<AutoCloseable> opened = new CopyOnWriteArrayList<>();

    @AfterEach
    void closeAll() {
        // Closes in list order and ignores failures, so one socket that is already closed does not
        // stop the rest from closing.
        for (AutoCloseable c : opened) {
            try {
                c.close();
            } catch (Exception ignored) {
                // 已关闭
            }
        }
    }

    /** job 2: the working directory's file wins over the classpath copy, which serves when it is absent */
    @Test
    void startsFromWorkingDirectoryFileElseFromClasspath() throws Exception {
        // Two distinct listen ports on one echo target, so whichever port relays shows which file
        // the service loaded.
        int target = tcpEcho(0), cwdListen = freePort(false), cpListen = freePort(false);
        // This directory is appended to the child's classpath, so its port-forward.yml is a
        // classpath resource rather than a file in the working directory.
        Path classpathDir = Files.createDirectories(dir.resolve("cp"));
        Files.writeString(classpathDir.resolve("port-forward.yml"), tcpRule(cpListen, target));

        Service local = service(dir.resolve("local"), tcpRule(cwdListen, target), classpathDir);
        local.awaitLog("加载外部配置文件");
        local.awaitLog("启动完成: 成功 1/1");
        assertRelays(cwdListen, "from the working directory");
        assertTrue(local.process().isAlive(), "the service keeps running");
        // The first child is stopped before the second starts.
        local.close();

        // A null yml writes no file, leaving only the classpath copy to be found.
        Service fallback = service(dir.resolve("fallback"), null, classpathDir);
        fallback.awaitLog("加载 classpath 默认配置文件");
        fallback.awaitLog("启动完成: 成功 1/1");
        assertRelays(cpListen, "from the classpath");
        assertTrue(fallback.process().isAlive(), "the service keeps running");
    }

    /** job 3: per-rule defaults, and bad entries skipped by their 1-based position */
    @Test
    void appliesRuleDefaultsAndSkipsBadEntries() throws Exception {
        int tcpTarget = tcpEcho(0), udpListen = freePort(true), plainListen = freePort(false), oddListen = freePort(false);
        DatagramSocket udpTarget = udpEcho(0, ConcurrentHashMap.newKeySet());
        // Six entries. The UDP rule, the TCP rule with a blank listenIp and the rule with an
        // unknown proto and blank host fields should start. The scalar entry, the non-numeric
        // listen and the entry missing targetPort should each be reported by position 4, 5 and 6.
        Service svc = service(dir, """
                rules:
                  - proto: UDP
                    listenIp: 127.0.0.1
                    listen: %d
                    targetPort: %d
                  - listenIp: ""
                    listen: %d
                    targetPort: %d
                  - proto: Sctp
                    listenIp:
                    targetHost:
                    listen: %d
                    targetPort: %d
                  - not a mapping
                  - listen: abc
                    targetPort: %d
                  - listen: %d
                """.formatted(udpListen, udpTarget.getLocalPort(), plainListen, tcpTarget, oddListen, tcpTarget,
                tcpTarget, freePort(false)));
        // The total is 3, not 6, so the skipped entries are not counted among the rules attempted.
        svc.awaitLog("启动完成: 成功 3/3");
        svc.awaitLog("[UDP转发] 已启动 127.0.0.1:" + udpListen + " -> 127.0.0.1:");
        svc.awaitLog("[TCP转发] 已启动 0.0.0.0:" + plainListen + " -> 127.0.0.1:" + tcpTarget);
        svc.awaitLog("[TCP转发] 已启动 0.0.0.0:" + oddListen + " -> 127.0.0.1:" + tcpTarget);
        // The warning quotes the protocol in lower case, while that rule still starts as TCP, as
        // the log line for oddListen shows.
        svc.awaitLog("未知协议 'sctp'");
        svc.awaitLog("第 4 条规则格式错误");
        svc.awaitLog("第 5 条规则解析失败");
        svc.awaitLog("第 6 条规则缺少 listen/targetPort");
        try (DatagramSocket client = udpClient()) {
            assertEquals("udp", udpRoundTrip(client, udpListen, "udp"));
        }
        assertRelays(plainListen, "default proto");
        assertRelays(oddListen, "unknown proto");
    }

    /** job 3: no file, or enabled: false, means nothing starts and the process exits */
    @Test
    void exitsWhenConfigIsMissingOrDisabled() throws Exception {
        Service missing = service(dir.resolve("missing"), null);
        missing.awaitExit();
        missing.awaitLog("未找到 port-forward.yml");
        missing.awaitLog("没有转发规则在运行，进程退出");

        // The rule itself is valid, so only the enabled flag keeps it from starting.
        Service disabled = service(dir.resolve("disabled"), "enabled: false\n" + tcpRule(freePort(false), tcpEcho(0)));
        disabled.awaitExit();
        disabled.awaitLog("配置中已禁用");
        disabled.awaitLog("没有转发规则在运行，进程退出");
    }

    /** job 4: several clients at once, both ways; an unreachable target closes only that client */
    @Test
    void relaysTcpClientsBothWaysAndOutlivesAnUnreachableTarget() throws Exception {
        // Nothing listens on target yet, so the forwarder's connection to it is refused.
        int listen = freePort(false), target = freePort(false);
        Service svc = service(dir, tcpRule(listen, target));
        svc.awaitLog("启动完成: 成功 1/1");
        // Read returns -1 (end of stream) only if the forwarder closes this client. With a
        // 10-second read timeout, a client left open would throw instead.
        try (Socket refused = connect(listen)) {
            assertEquals(-1, refused.getInputStream().read(), "client closed while the target is down");
        }

        // Starts the echo on the port that was refused a moment ago. The same forwarder process
        // must now relay to it.
        tcpEcho(target);
        // A fixed seed of 7 makes the payloads the same on every run.
        Random random = new Random(7);
        // Each payload is large enough to need many reads and writes, so the relay has to pump
        // both directions while the data is still arriving.
        byte[] first = new byte[300_000], second = new byte[300_000];
        random.nextBytes(first);
        random.nextBytes(second);
        // Both clients stay open together. Using a again after b shows that the two connections do
        // not interfere.
        try (Socket a = connect(listen); Socket b = connect(listen)) {
            assertArrayEquals(first, roundTrip(a, first));
            assertArrayEquals(second, roundTrip(b, second));
            assertArrayEquals("again".getBytes(UTF_8), roundTrip(a, "again".getBytes(UTF_8)));
        }
    }

    /** job 5: each client gets its own session socket and replies, also after the target was down */
    @Test
    void relaysUdpRepliesToTheClientThatSent() throws Exception {
        // Collects the source addresses the echo target sees, which are the forwarder's session
        // sockets rather than the clients.
        Set<SocketAddress> senders = ConcurrentHashMap.newKeySet();
        int listen = freePort(true), targetPort = freePort(true);
        Service svc = service(dir, "rules:\n" + rule(listen, targetPort, "proto: udp"));
        svc.awaitLog("启动完成: 成功 1/1");
        try (DatagramSocket one = udpClient(); DatagramSocket two = udpClient()) {
            // the target's port is closed, so the ICMP error ends this client's first session
            one.setSoTimeout(500);
            // Within the 500 ms timeout, the datagram to the closed target gets no reply.
            assertThrows(SocketTimeoutException.class, () -> udpRoundTrip(one, listen, "lost"));
            one.setSoTimeout(5_000);
            udpEcho(targetPort, senders);
            assertEquals("one", udpRoundTrip(one, listen, "one"));
            assertEquals("two", udpRoundTrip(two, listen, "two"));
            // Reuses one's current session, so three echoes still yield exactly two senders. The
            // lost datagram never reached the echo, so it adds none.
            assertEquals("one again", udpRoundTrip(one, listen, "one again"));
        }
        assertEquals(2, senders.size(), "one session socket per client");
    }

    /** job 6: a port that cannot be bound fails alone; when every rule fails the process exits */
    @Test
    void failsRulesOnTakenPortsAloneAndExitsWhenNoneRuns() throws Exception {
        ServerSocket takenTcp = new ServerSocket();
        takenTcp.bind(new InetSocketAddress(LOOPBACK, 0));
        opened.add(takenTcp);
        DatagramSocket takenUdp = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
        opened.add(takenUdp);
        int target = tcpEcho(0), listen = freePort(false);
        String busyTcp = rule(takenTcp.getLocalPort(), target, "listenIp: 127.0.0.1");

        // Three rules: a TCP rule on a taken port, a UDP rule on a taken port, and a TCP rule on a
        // free port with no listenIp.
        Service partly = service(dir.resolve("partly"), "rules:\n" + busyTcp
                + rule(takenUdp.getLocalPort(), target, "proto: udp", "listenIp: 127.0.0.1") + rule(listen, target));
        partly.awaitLog("启动完成: 成功 1/3");
        // The failure is logged with the rule's toString, which shows proto in lower case.
        partly.awaitLog("启动失败: PortForwardRule{proto='udp'");
        assertRelays(listen, "the rule that bound");

        Service none = service(dir.resolve("none"), "rules:\n" + busyTcp);
        none.awaitExit();
        none.awaitLog("启动完成: 成功 0/1");
        none.awaitLog("没有转发规则在运行，进程退出");
    }

    /** job 7: SIGTERM runs the shutdown hook, which stops every forwarder */
    @Test
    void stopsEveryForwarderOnSigterm() throws Exception {
        Service svc = service(dir, tcpRule(freePort(false), tcpEcho(0)));
        svc.awaitLog("启动完成: 成功 1/1");
        // On Unix-like systems, Process.destroy sends SIGTERM, which lets the JVM run its shutdown
        // hooks.
        svc.process().destroy();
        svc.awaitExit();
        svc.awaitLog("收到关闭信号");
        svc.awaitLog("[TCP转发] 已停止");
        svc.awaitLog("已全部停止");
    }

    /** job 7, embedded: a second start is ignored, and stop frees the ports for the next start */
    @Test
    void embeddedStartRunsOnceAndStopFreesThePorts() throws Exception {
        int target = tcpEcho(0), tcpListen = freePort(false), udpListen = freePort(true);
        DatagramSocket udpTarget = udpEcho(0, ConcurrentHashMap.newKeySet());
        // Surefire runs in target/; PortForwardConfig reads this file once, on first use.
        Path config = Path.of("port-forward.yml");
        // start() runs in this JVM, so the file goes into this JVM's working directory and is
        // deleted in the finally block.
        Files.writeString(config, "rules:\n" + rule(tcpListen, target, "listenIp: 127.0.0.1")
                + rule(udpListen, udpTarget.getLocalPort(), "proto: udp", "listenIp: 127.0.0.1"));
        // The duplicate-start warning is checked in this captured System.err stream, so the
        // original stream must be restored afterwards.
        PrintStream originalErr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, UTF_8));
        try {
            PortForwarder.start();
            PortForwarder.start();
            assertTrue(log.toString(UTF_8).contains("已启动，忽略重复调用"), log.toString(UTF_8));
            assertRelays(tcpListen, "first start");
            PortForwarder.stop();
            // Without waiting, the next start could fail to bind ports that the stopped sockets
            // are still releasing.
            awaitPortsFree(tcpListen, udpListen);

            // Restarts from the same configuration that was read on first use, and checks both
            // protocols this time.
            PortForwarder.start();
            assertRelays(tcpListen, "second start");
            try (DatagramSocket client = udpClient()) {
                assertEquals("udp", udpRoundTrip(client, udpListen, "udp"));
            }
        } finally {
            // Stops again even after a successful run, so no forwarder outlives a failed
            // assertion.
            PortForwarder.stop();
            System.setErr(originalErr);
            Files.deleteIfExists(config);
        }
    }

    // ---- the service as a child JVM ----

    private record Service(Process process, Path log) implements AutoCloseable {
        /**
         * Rereads the whole log every 50 ms until it contains text or WAIT_MS passes. The failure
         * message carries the last content seen.
         */
        void awaitLog(String text) throws Exception {
            long deadline = System.currentTimeMillis() + WAIT_MS;
            String seen = "";
            while (System.currentTimeMillis() < deadline) {
                seen = Files.readString(log, UTF_8);
                if (seen.contains(text)) return;
                Thread.sleep(50);
            }
            fail("log lacks '" + text + "':\n" + seen);
        }

        void awaitExit() throws Exception {
            assertTrue(process.waitFor(WAIT_MS, TimeUnit.MILLISECONDS), "the service did not exit");
        }

        @Override
        public void close() throws Exception {
            // Asks the process to terminate, then forces it if it is still alive after 10 seconds.
            process.destroy();
            if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Launches the same java binary with this JVM's classpath followed by any extra directories.
     * stdout and stderr are merged into service.log inside workDir, which is also the child's
     * working directory.
     */
    private Service service(Path workDir, String yml, Path... classpath) throws IOException {
        Files.createDirectories(workDir);
        if (yml != null) Files.writeString(workDir.resolve("port-forward.yml"), yml);
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        for (Path p : classpath) cp.append(File.pathSeparator).append(p);
        Path log = workDir.resolve("service.log");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp.toString(), PortForwarder.class.getName())
                .directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        Service service = new Service(process, log);
        // Index 0 makes closeAll stop this child before any peer created earlier.
        opened.add(0, service);
        return service;
    }

    /** A socket blocked in accept/receive gives up its port a moment after close returns. */
    private static void awaitPortsFree(int tcpPort, int udpPort) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            // A DatagramSocket built with null is unbound, so both binds are tried explicitly and
            // must succeed in the same attempt.
            try (ServerSocket tcp = new ServerSocket(); DatagramSocket udp = new DatagramSocket(null)) {
                tcp.setReuseAddress(true);   // as TcpForwarder binds: the relayed connection may sit in TIME_WAIT
                tcp.bind(new InetSocketAddress(LOOPBACK, tcpPort));
                udp.bind(new InetSocketAddress(LOOPBACK, udpPort));
                return;
            } catch (BindException e) {
                // Once the deadline passes, the last BindException is thrown to fail the test.
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(20);
            }
        }
    }

    private static String tcpRule(int listen, int targetPort) {
        return "rules:\n" + rule(listen, targetPort);
    }

    /** One entry of the rules list, with any further "key: value" lines. */
    private static String rule(int listen, int targetPort, String... keys) {
        // For example, rule(8080, 9090, "proto: udp") yields "  - listen: 8080", "    targetPort:
        // 9090" and "    proto: udp" as three lines.
        StringBuilder entry = new StringBuilder("  - listen: %d\n    targetPort: %d\n".formatted(listen, targetPort));
        for (String key : keys) entry.append("    ").append(key).append('\n');
        return entry.toString();
    }

    // ---- loopback peers ----

    private interface IoTask {
        void run() throws Exception;
    }

    /**
     * Daemon threads cannot keep the test JVM alive. An exception ends the peer silently.
     */
    private static void daemon(IoTask task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Exception ignored) {
                // socket closed: the peer is done
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Binds port 0 on loopback so the system picks a port, then closes the socket and returns the
     * number for a later bind.
     */
    private static int freePort(boolean udp) throws IOException {
        if (udp) {
            try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0))) {
                return s.getLocalPort();
            }
        }
        try (ServerSocket s = new ServerSocket()) {
            s.bind(new InetSocketAddress(LOOPBACK, 0));
            return s.getLocalPort();
        }
    }

    /**
     * With port 0, any free port is chosen. Each accepted connection echoes on its own thread
     * until the client ends its output, and the accept loop ends when the server is closed.
     */
    private int tcpEcho(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(LOOPBACK, port));
        opened.add(server);
        daemon(() -> {
            while (true) {
                Socket s = server.accept();
                opened.add(s);
                daemon(() -> s.getInputStream().transferTo(s.getOutputStream()));
            }
        });
        return server.getLocalPort();
    }

    /**
     * One 64 KiB buffer serves the whole receive loop. Each datagram is answered to its source
     * address after that address is recorded in senders.
     */
    private DatagramSocket udpEcho(int port, Set<SocketAddress> senders) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(LOOPBACK, port));
        opened.add(socket);
        daemon(() -> {
            byte[] buf = new byte[65_536];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                senders.add(p.getSocketAddress());
                // Sends back only p.getLength() bytes, not the whole buffer.
                socket.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
            }
        });
        return socket;
    }

    private static Socket connect(int port) throws IOException {
        Socket s = new Socket();
        // The 5-second connect timeout and 10-second read timeout make a stuck relay fail the test
        // rather than hang it.
        s.connect(new InetSocketAddress(LOOPBACK, port), 5_000);
        s.setSoTimeout(10_000);
        return s;
    }

    /** Writes on another thread so a large payload cannot block on full buffers. */
    private static byte[] roundTrip(Socket s, byte[] data) throws IOException {
        daemon(() -> s.getOutputStream().write(data));
        // Blocks until data.length bytes arrive or the stream ends. A short result then fails the
        // array comparison.
        return s.getInputStream().readNBytes(data.length);
    }

    private static void assertRelays(int port, String what) throws IOException {
        try (Socket s = connect(port)) {
            // Sends the label itself as the payload, so a failure message shows which case broke.
            assertEquals(what, new String(roundTrip(s, what.getBytes(UTF_8)), UTF_8));
        }
    }

    private static DatagramSocket udpClient() throws IOException {
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
        // A 5-second timeout turns a lost datagram into a SocketTimeoutException.
        s.setSoTimeout(5_000);
        return s;
    }

    private static String udpRoundTrip(DatagramSocket s, int port, String text) throws IOException {
        byte[] b = text.getBytes(UTF_8);
        s.send(new DatagramPacket(b, b.length, new InetSocketAddress(LOOPBACK, port)));
        // A 65,536-byte buffer holds any UDP payload, and the reply is assumed to be the first
        // datagram this socket receives.
        DatagramPacket p = new DatagramPacket(new byte[65_536], 65_536);
        s.receive(p);
        return new String(p.getData(), 0, p.getLength(), UTF_8);
    }
}
