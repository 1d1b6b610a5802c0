package com.syteRel.service.portforward;

/**
 * 单条端口转发规则
 *
 */
public class PortForwardRule {

    private String proto = "tcp";        // tcp | udp
    /**
     * 监听地址 ListenIp
     * <p>
     * 为空时使用 0.0.0.0 监听所有地址；指定其他地址时只在该本地地址上监听。
     * */
    private String listenIp;             // 监听地址
    /**
     * Both ports default to 0, which PortForwardConfig treats as not configured.
     */
    private int listen;                  // 监听端口
    private String targetHost = "127.0.0.1";
    private int targetPort;

    public PortForwardRule() {}

    /**
     * listenIp is not set here and stays null, which PortForwarder reads as the default bind
     * address.
     */
    public PortForwardRule(String proto, int listen, String targetHost, int targetPort) {
        this.proto = proto != null ? proto.toLowerCase() : "tcp";
        this.listen = listen;
        this.targetHost = targetHost != null ? targetHost : "127.0.0.1";
        this.targetPort = targetPort;
    }

    public String getProto() { return proto; }
    /**
     * Lowercasing makes a value such as "UDP" satisfy isUdp.
     */
    public void setProto(String proto) { this.proto = proto != null ? proto.toLowerCase() : "tcp"; }

    public String getListenIp() { return listenIp; }
    public void setListenIp(String listenIp) { this.listenIp = listenIp; }

    public int getListen() { return listen; }
    public void setListen(int listen) { this.listen = listen; }

    public String getTargetHost() { return targetHost; }
    public void setTargetHost(String targetHost) { this.targetHost = targetHost != null ? targetHost : "127.0.0.1"; }

    public int getTargetPort() { return targetPort; }
    public void setTargetPort(int targetPort) { this.targetPort = targetPort; }

    /**
     * Any other protocol, e.g. "sctp", makes both checks false; PortForwarder then handles the
     * rule as TCP.
     */
    public boolean isTcp() { return "tcp".equals(proto); }
    public boolean isUdp() { return "udp".equals(proto); }

    @Override
    public String toString() {
        return "PortForwardRule{proto='" + proto + "', listenIp='" + listenIp
                + "', listen=" + listen + ", targetHost='" + targetHost + "', targetPort=" + targetPort + "}";
    }
}
