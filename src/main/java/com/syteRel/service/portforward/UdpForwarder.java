/*
 * Relays UDP datagrams between the clients of one listen address and the rule's target, keeping
 * one session per client source address. listenLoop receives on the shared listen socket, finds or
 * creates the session under the map's lock, and sends the payload through that session's own
 * connected socket. createSession also starts a pumpBack task that reads the target's replies and
 * sends them back from the listen socket, so the client sees replies coming from the address it
 * sent to. sweepLoop closes and removes sessions idle beyond the timeout, and stop closes all
 * sockets and shuts down the pool. Every access to the sessions map is synchronized on the map
 * itself.
 */
package com.syteRel.service.portforward;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDP 端口转发器：监听端口，按客户端地址建立 session 转发
 */
public class UdpForwarder {

    private static final Logger log = LoggerFactory.getLogger(UdpForwarder.class);

    /** 最大数据包（字节） */
    private static final int MAX_PACKET = 64 * 1024;
    /** 空闲 session 超时（ms） */
    private static final long SESSION_TIMEOUT_MS = 60_000;
    /** session 清理 sweep 间隔（ms） */
    private static final long SWEEP_INTERVAL_MS = 30_000;

    private final PortForwardRule rule;
    private final String bindIp;
    private final ExecutorService executor;
    /**
     * Shared by listenLoop, which receives on it, and by every pumpBack, which sends replies on
     * it.
     */
    private DatagramSocket listenSocket;
    private volatile boolean running = false;

    /** 客户端地址 -> session */
    private final Map<SocketAddress, UdpSession> sessions = new HashMap<>();

    public UdpForwarder(PortForwardRule rule, String bindIp) {
        this.rule = rule;
        this.bindIp = bindIp;
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "udp-fwd-" + rule.getListen());
            t.setDaemon(true);
            return t;
        });
    }

    public void start() throws IOException {
        // Created unbound so reuseAddress can be set before bind.
        listenSocket = new DatagramSocket(null);
        listenSocket.setReuseAddress(true);
        try {
            listenSocket.bind(new InetSocketAddress(bindIp, rule.getListen()));
        } catch (IOException | RuntimeException e) {
            listenSocket.close();
            throw e;
        }
        running = true;
        executor.submit(this::listenLoop);
        executor.submit(this::sweepLoop);
        log.info("[UDP转发] 已启动 {}:{} -> {}:{}", bindIp, rule.getListen(),
                rule.getTargetHost(), rule.getTargetPort());
    }

    public void stop() {
        running = false;
        if (listenSocket != null && !listenSocket.isClosed()) {
            listenSocket.close();
        }
        synchronized (sessions) {
            for (UdpSession s : sessions.values()) {
                // Closing each target socket makes that session's blocked receive in pumpBack
                // fail, so its thread ends.
                if (s.targetSocket != null && !s.targetSocket.isClosed()) {
                    s.targetSocket.close();
                }
            }
            sessions.clear();
        }
        executor.shutdownNow();
        log.info("[UDP转发] 已停止 {}:{}", bindIp, rule.getListen());
    }

    private void listenLoop() {
        byte[] buf = new byte[MAX_PACKET];
        while (running) {
            // A new packet each pass restores the full length, because receive shrinks the
            // packet's length to the datagram received.
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                listenSocket.receive(packet);
            } catch (IOException e) {
                if (running) {
                    log.warn("[UDP转发] 监听 socket receive 异常 {}: {}", rule.getListen(), e.getMessage());
                }
                // After stop closes the socket, running is false, so this skips the log and the
                // loop condition ends the thread.
                continue;
            }

            SocketAddress source = packet.getSocketAddress();
            UdpSession session;
            synchronized (sessions) {
                session = sessions.get(source);
                if (session == null) {
                    session = createSession(source);
                    // continue also leaves the synchronized block; the datagram is dropped, and
                    // the next one from this source tries to create the session again.
                    if (session == null) continue;   // 建立失败，跳过本次包
                    sessions.put(source, session);
                }
                // Outgoing traffic refreshes the session here; replies refresh it in pumpBack.
                session.lastActive = System.currentTimeMillis();
            }

            try {
                // Sent outside the lock so a slow send does not hold up the sweeper or other
                // clients; if the sweeper closed this socket meanwhile, the send fails and is only
                // logged.
                DatagramPacket out = new DatagramPacket(packet.getData(), 0, packet.getLength(), session.targetAddress);
                session.targetSocket.send(out);
            } catch (IOException e) {
                log.debug("[UDP转发] 转发到目标失败 {} -> {}: {}", source, rule.getTargetHost() + ":" + rule.getTargetPort(), e.getMessage());
            }
        }
    }

    /** 为新的客户端源地址建立 session；失败返回 null（调用方跳过本次包） */
    private UdpSession createSession(SocketAddress source) {
        try {
            // The host is resolved for each new session, so a name that resolves to a new address
            // affects only sessions created afterwards; a failed lookup is an IOException and
            // returns null.
            InetAddress targetAddr = InetAddress.getByName(rule.getTargetHost());
            InetSocketAddress targetAddress = new InetSocketAddress(targetAddr, rule.getTargetPort());
            DatagramSocket targetSocket = new DatagramSocket(null);
            targetSocket.setReuseAddress(true);
            // Binding to null picks a free local port, and connect makes this socket accept
            // datagrams only from the target.
            targetSocket.bind(null);   // 随机临时端口作为本地端
            targetSocket.connect(targetAddress);

            UdpSession session = new UdpSession();
            session.sourceAddress = source;
            session.targetAddress = targetAddress;
            session.targetSocket = targetSocket;
            session.lastActive = System.currentTimeMillis();

            // Each session occupies one cached-pool thread until its socket is closed by the
            // sweeper or by stop, or until a receive or send back fails, which also unmaps it.
            executor.submit(() -> pumpBack(session));
            log.debug("[UDP转发] 新建 session {} <-> {}", source, targetAddress);
            return session;
        } catch (IOException e) {
            log.warn("[UDP转发] 创建 session 失败 {} -> {}: {}",
                    source, rule.getTargetHost() + ":" + rule.getTargetPort(), e.getMessage());
            return null;
        }
    }

    /** 持续读取目标响应，转回原始客户端 */
    private void pumpBack(UdpSession session) {
        byte[] buf = new byte[MAX_PACKET];
        // The closed check lets the thread end when the sweeper or stop has closed the socket.
        while (running && session.targetSocket != null && !session.targetSocket.isClosed()) {
            DatagramPacket response = new DatagramPacket(buf, buf.length);
            try {
                session.targetSocket.receive(response);
            } catch (IOException e) {
                if (running) log.debug("[UDP转发] 目标 socket receive 结束: {}", e.getMessage());
                break;
            }
            try {
                // Sent from the listen socket so the client sees the reply coming from the address
                // it originally sent to.
                DatagramPacket out = new DatagramPacket(response.getData(), 0, response.getLength(), session.sourceAddress);
                listenSocket.send(out);
                session.lastActive = System.currentTimeMillis();
            } catch (IOException e) {
                log.debug("[UDP转发] 回送给客户端失败 {}: {}", session.sourceAddress, e.getMessage());
                break;
            }
        }
        // Without this thread no reply reaches the client, so the session goes and the client's
        // next packet creates a new one.
        synchronized (sessions) {
            // The two-argument remove only removes this exact session, so a newer session made for
            // the same client after a sweep stays mapped.
            sessions.remove(session.sourceAddress, session);
        }
        // Closing a socket that is already closed has no effect.
        session.targetSocket.close();
    }

    /** 定时扫描，清理空闲超时的 session */
    private void sweepLoop() {
        while (running) {
            try {
                Thread.sleep(SWEEP_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = System.currentTimeMillis();
            synchronized (sessions) {
                Iterator<Map.Entry<SocketAddress, UdpSession>> it = sessions.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<SocketAddress, UdpSession> e = it.next();
                    UdpSession s = e.getValue();
                    // E.g. last active at 10,000 ms and a sweep at 75,000 ms: 65,000 > 60,000, so
                    // the session is closed and removed.
                    if (now - s.lastActive > SESSION_TIMEOUT_MS) {
                        if (s.targetSocket != null && !s.targetSocket.isClosed()) {
                            s.targetSocket.close();
                        }
                        it.remove();
                        log.debug("[UDP转发] 回收空闲 session {}", s.sourceAddress);
                    }
                }
            }
        }
    }

    private static class UdpSession {
        SocketAddress sourceAddress;
        InetSocketAddress targetAddress;
        DatagramSocket targetSocket;
        /**
         * volatile because listenLoop and pumpBack write it from different threads, and pumpBack
         * writes it outside the lock that the sweeper reads it under.
         */
        volatile long lastActive;
    }
}
