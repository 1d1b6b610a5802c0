/*
 * Loads port-forward.yml once, when the class is first used, preferring a file of that name in the
 * working directory and falling back to the classpath resource. The parsed YAML tree is kept in
 * one static map that both query methods read through getNested. A missing file or any load
 * failure leaves that map null, so isEnabled returns false and getRules returns an empty list.
 * getRules turns each entry under "rules" into a PortForwardRule and logs and skips entries it
 * cannot use.
 */
package com.syteRel.service.portforward;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * 端口转发配置加载
 * <p>
 * 读取 port-forward.yml 文件（优先当前工作目录，其次 classpath），
 * 提供功能开关与转发规则列表查询。
 *
 */
public class PortForwardConfig {

    private static final Logger log = LoggerFactory.getLogger(PortForwardConfig.class);

    private static final String CONFIG_FILE = "port-forward.yml";
    /**
     * A YAML root that is not a map fails the cast on assignment, lands in the catch of load and
     * leaves this null too.
     */
    private static Map<String, Object> config;

    static {
        // Runs only once per class loading, so edits to the file after startup are not seen.
        load();
    }

    private static void load() {
        Yaml yaml = new Yaml();
        // try-with-resources accepts a null resource and skips closing it, so the null check
        // inside still runs.
        try (InputStream in = getConfigInputStream()) {
            if (in == null) {
                log.warn("[端口转发] 未找到 {}（CWD 和 classpath 都没有），按空规则处理", CONFIG_FILE);
                config = null;
                return;
            }
            config = yaml.load(in);
            log.info("[端口转发] 配置已加载: {}", CONFIG_FILE);
        } catch (Exception e) {
            log.error("[端口转发] 加载 {} 失败: {}", CONFIG_FILE, e.getMessage(), e);
            config = null;
        }
    }

    private static InputStream getConfigInputStream() {
        // 优先：CWD 外部文件
        File external = new File(CONFIG_FILE);
        // If the file exists but cannot be opened, the warning is logged and the classpath copy is
        // tried instead.
        if (external.exists()) {
            try {
                log.info("加载外部配置文件: {}", external.getAbsolutePath());
                return new FileInputStream(external);
            } catch (Exception e) {
                log.warn("无法读取外部配置文件: {}", e.getMessage());
            }
        }
        // 兜底：classpath 默认值
        InputStream in = PortForwardConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
        if (in != null) {
            log.info("加载 classpath 默认配置文件: {}", CONFIG_FILE);
        }
        return in;
    }

    @SuppressWarnings("unchecked")
    private static Object getNested(String... keys) {
        Object cur = config;
        for (String k : keys) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<String, Object>) cur).get(k);
        }
        return cur;
    }

    /** 功能总开关（无配置时为 false；缺省 enabled 视为 true） */
    public static boolean isEnabled() {
        if (config == null) return false;
        Object v = getNested("enabled");
        if (v == null) return true;   // 未显式配置 enabled，视为启用
        // Only a case-insensitive "true" enables; a value such as 1 becomes "1" and gives false.
        return Boolean.parseBoolean(v.toString());
    }

    /** 读取所有转发规则（非法条目打日志并跳过） */
    @SuppressWarnings("unchecked")
    public static List<PortForwardRule> getRules() {
        List<PortForwardRule> rules = new ArrayList<>();
        if (config == null) return rules;

        Object raw = getNested("rules");
        // A missing or non-list "rules" key gives an empty list.
        if (!(raw instanceof List<?> list)) return rules;

        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (!(item instanceof Map)) {
                log.warn("[端口转发] 第 {} 条规则格式错误（应为映射），已跳过", i + 1);
                continue;
            }
            try {
                Map<String, Object> m = (Map<String, Object>) item;
                PortForwardRule rule = new PortForwardRule();

                // A key present with a null value becomes the string "null" here, which matches
                // neither tcp nor udp later.
                if (m.containsKey("proto")) rule.setProto(String.valueOf(m.get("proto")));
                if (m.containsKey("listenIp")) rule.setListenIp(Objects.toString(m.get("listenIp"), null));
                // A null or non-numeric value, e.g. the string "8080", throws here and the whole
                // entry is skipped by the catch; a decimal such as 8080.5 is truncated to 8080.
                if (m.containsKey("listen")) rule.setListen(((Number) m.get("listen")).intValue());
                if (m.containsKey("targetHost")) rule.setTargetHost(Objects.toString(m.get("targetHost"), null));
                if (m.containsKey("targetPort")) rule.setTargetPort(((Number) m.get("targetPort")).intValue());

                // listen 与 targetPort 必须为正数
                if (rule.getListen() <= 0 || rule.getTargetPort() <= 0) {
                    log.warn("[端口转发] 第 {} 条规则缺少 listen/targetPort，已跳过: {}", i + 1, rule);
                    continue;
                }
                rules.add(rule);
            } catch (Exception e) {
                log.warn("[端口转发] 第 {} 条规则解析失败: {}", i + 1, e.getMessage());
            }
        }
        return rules;
    }
}
