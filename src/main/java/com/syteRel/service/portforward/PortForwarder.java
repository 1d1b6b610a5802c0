/*
 * Starts and stops the forwarding service. start reads the enable switch and the rules from
 * PortForwardConfig, builds a TcpForwarder or UdpForwarder for each rule with its resolved bind
 * address, starts it and records it in a shared static list; stop calls stop on every recorded
 * forwarder and clears the list. Both are synchronized on the class. main calls start, installs a
 * shutdown hook that calls stop, and then blocks the main thread so the process stays up.
 */
package com.syteRel.service.portforward;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 端口转发服务启动
 * <p>
 * 读取 port-forward.yml 中的规则，为每条规则启动一个转发器（TCP 或 UDP）。
 *
 */
public class PortForwarder {

    private static final Logger log = LoggerFactory.getLogger(PortForwarder.class);

    /** 监听地址（默认 0.0.0.0） */
    private static final String DEFAULT_BIND_IP = "0.0.0.0";

    /**
     * Holds only forwarders whose start returned normally; typed Object to take both kinds, so
     * stop dispatches with instanceof.
     */
    private static final List<Object> forwarders = new ArrayList<>();
    private static volatile boolean started = false;

    private PortForwarder() {}

    /**
     * 启动所有转发规则（读取规则列表，逐条启动 TCP/UDP 转发器）
     */
    public static synchronized void start() {
        if (started) {
            log.warn("[端口转发] 已启动，忽略重复调用");
            return;
        }
        if (!PortForwardConfig.isEnabled()) {
            log.info("[端口转发] 配置中已禁用 (enabled=false)，跳过");
            return;
        }

        List<PortForwardRule> rules = PortForwardConfig.getRules();
        if (rules.isEmpty()) {
            log.info("[端口转发] 未配置任何规则，跳过");
            return;
        }

        log.info("[端口转发] 准备启动 {} 条规则", rules.size());
        int ok = 0;
        for (PortForwardRule rule : rules) {
            // bindIp：显式配了 listenIp 就用，没配就用默认 0.0.0.0
            String bindIp = (rule.getListenIp() != null && !rule.getListenIp().isEmpty())
                    ? rule.getListenIp() : DEFAULT_BIND_IP;

            try {
                if (rule.isUdp()) {
                    UdpForwarder f = new UdpForwarder(rule, bindIp);
                    f.start();
                    forwarders.add(f);
                } else if (rule.isTcp()) {
                    TcpForwarder f = new TcpForwarder(rule, bindIp);
                    f.start();
                    forwarders.add(f);
                } else {
                    // 未知协议（proto 会在 setter 强制转 lower），按 tcp 兜底
                    log.warn("[端口转发] 未知协议 '{}'，按 tcp 处理: {}", rule.getProto(), rule);
                    TcpForwarder f = new TcpForwarder(rule, bindIp);
                    f.start();
                    forwarders.add(f);
                }
                // Reached only after start returned without throwing, so ok counts forwarders
                // actually bound.
                ok++;
            } catch (IOException e) {
                log.error("[端口转发] 启动失败: {} bind={} ({})", rule, bindIp, e.getMessage());
            } catch (Exception e) {
                log.error("[端口转发] 启动异常: {}", rule, e);
            }
        }
        log.info("[端口转发] 启动完成: 成功 {}/{}", ok, rules.size());
        // With 0 of N started, the flag stays false and the list is empty, so a later call retries
        // every rule.
        started = ok > 0;
    }

    /** 停止所有转发器 */
    public static synchronized void stop() {
        // Nothing to do when no forwarder ever started.
        if (forwarders.isEmpty()) return;
        log.info("[端口转发] 正在停止 {} 个转发器...", forwarders.size());
        for (Object f : forwarders) {
            try {
                if (f instanceof TcpForwarder) ((TcpForwarder) f).stop();
                else if (f instanceof UdpForwarder) ((UdpForwarder) f).stop();
            } catch (Exception e) {
                log.warn("[端口转发] 停止异常: {}", e.getMessage());
            }
        }
        forwarders.clear();
        started = false;
        log.info("[端口转发] 已全部停止");
    }

    /** JVM 入口 */
    public static void main(String[] args) {
        log.info("=== SyteRel 端口转发服务启动 ===");
        try {
            start();
        } catch (Exception e) {
            log.error("启动失败，退出", e);
            System.exit(1);
        }
        // main returns here without installing the shutdown hook.
        if (!started) {
            log.warn("没有转发规则在运行，进程退出");
            return;
        }

        // shutdown hook：SIGTERM / Ctrl+C 时干净退出
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("收到关闭信号，正在停止端口转发...");
            stop();
        }));

        // 主线程永久阻塞，进程关闭时由 shutdown hook 停止转发器
        try {
            // A thread joining itself only returns on interrupt; the forwarders' threads are all
            // daemon threads, so this blocked non-daemon thread keeps the JVM running.
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
