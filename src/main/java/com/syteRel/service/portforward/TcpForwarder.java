/*
 * Listens on one TCP address and relays each accepted connection to the rule's target. start binds
 * a ServerSocket and hands acceptLoop to a single accept thread; for each client, handleClient
 * connects to the target and submits two pump tasks, one per direction, that share the same pair
 * of sockets. Whichever pump ends first closes both sockets, which makes the other pump's blocking
 * read fail and end as well. stop clears running, closes the server socket to break the blocked
 * accept, and shuts down both thread pools.
 */
package com.syteRel.service.portforward;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP 端口转发器：监听端口，双向转发到目标
 */
public class TcpForwarder {

    private static final Logger log = LoggerFactory.getLogger(TcpForwarder.class);

    /** 连接目标的超时（ms） */
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    /** socket 读超时（ms），任一方向超时即断开该连接 */
    private static final int SO_TIMEOUT_MS = 120_000;
    /** 转发缓冲区大小（64KB） */
    private static final int BUF_SIZE = 64 * 1024;

    private final PortForwardRule rule;
    private final String bindIp;
    /**
     * Threads of both pools are named after the listen port and are daemon threads, so they never
     * keep the JVM alive on their own.
     */
    private final ExecutorService acceptExecutor;
    private final ExecutorService pumpExecutor;

    private ServerSocket serverSocket;
    private volatile boolean running = false;
    /**
     * Counts accepted clients, including those whose target connect later fails; only reported by
     * stop.
     */
    private final AtomicLong connections = new AtomicLong(0);

    public TcpForwarder(PortForwardRule rule, String bindIp) {
        this.rule = rule;
        this.bindIp = bindIp;
        this.acceptExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "tcp-fwd-accept-" + rule.getListen());
            t.setDaemon(true);
            return t;
        });
        this.pumpExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tcp-fwd-pump-" + rule.getListen());
            t.setDaemon(true);
            return t;
        });
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        // Set before bind so a restart can rebind a port whose old connections are still in
        // TIME_WAIT.
        serverSocket.setReuseAddress(true);
        try {
            serverSocket.bind(new InetSocketAddress(bindIp, rule.getListen()));
        } catch (IOException | RuntimeException e) {
            // Closing on failure releases the socket, and rethrowing lets PortForwarder log the
            // rule and leave it out of its list.
            serverSocket.close();
            throw e;
        }
        // Set before the loop is submitted, otherwise acceptLoop could see false and exit at once.
        running = true;
        acceptExecutor.submit(this::acceptLoop);
        log.info("[TCP转发] 已启动 {}:{} -> {}:{}", bindIp, rule.getListen(),
                rule.getTargetHost(), rule.getTargetPort());
    }

    public void stop() {
        running = false;
        try {
            if (serverSocket != null && !serverSocket.isClosed()) serverSocket.close();
        } catch (IOException e) {
            log.debug("[TCP转发] 关闭 ServerSocket 异常: {}", e.getMessage());
        }
        acceptExecutor.shutdownNow();
        pumpExecutor.shutdownNow();
        log.info("[TCP转发] 已停止 {}:{} (累计连接数: {})", bindIp, rule.getListen(), connections.get());
    }

    private void acceptLoop() {
        while (running) {
            try {
                // After stop closes the server socket this throws; running is already false, so no
                // warning is logged and the loop ends.
                Socket client = serverSocket.accept();
                connections.incrementAndGet();
                // The target connect runs on the accept thread, so the next accept waits for it,
                // up to CONNECT_TIMEOUT_MS per client.
                handleClient(client);
            } catch (IOException e) {
                if (running) {
                    log.warn("[TCP转发] accept 异常 {}: {}", rule.getListen(), e.getMessage());
                }
            }
        }
    }

    private void handleClient(Socket client) {
        Socket target = new Socket();
        try {
            target.connect(new InetSocketAddress(rule.getTargetHost(), rule.getTargetPort()), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            log.warn("[TCP转发] 连接目标失败 {}:{} -> {} ({})",
                    client.getRemoteSocketAddress(), rule.getListen(),
                    rule.getTargetHost() + ":" + rule.getTargetPort(), e.getMessage());
            closeQuietly(client);
            // The unconnected target socket is closed too so it does not hold resources.
            closeQuietly(target);
            return;
        }

        try {
            client.setSoTimeout(SO_TIMEOUT_MS);
            target.setSoTimeout(SO_TIMEOUT_MS);
            client.setKeepAlive(true);
            target.setKeepAlive(true);
        } catch (IOException e) {
            // Option failures are only logged; forwarding goes ahead with the defaults.
            log.debug("[TCP转发] 设置 socket 选项失败: {}", e.getMessage());
        }

        log.debug("[TCP转发] 建立转发 {} -> {}",
                client.getRemoteSocketAddress(), target.getRemoteSocketAddress());

        pumpExecutor.submit(() -> pump(client, target, "client->target"));
        pumpExecutor.submit(() -> pump(target, client, "target->client"));
    }

    private void pump(Socket from, Socket to, String tag) {
        byte[] buf = new byte[BUF_SIZE];
        try (InputStream in = from.getInputStream();
             OutputStream out = to.getOutputStream()) {
            int n;
            // running is checked only between reads; a read blocked on an idle socket ends by
            // timeout, EOF (-1) or the socket being closed.
            while (running && (n = in.read(buf)) != -1) {
                if (n > 0) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            }
        } catch (Exception e) {
            log.debug("[TCP转发] {} 结束: {}", tag, e.getMessage());
        } finally {
            // Closing both here is what stops the opposite pump of the same connection.
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private void closeQuietly(Socket s) {
        try {
            if (!s.isClosed()) s.close();
        } catch (IOException ignored) {
            // 关闭失败时忽略
        }
    }
}
