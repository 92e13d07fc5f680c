package config;

public final class ServerConfig {
    /** Port of the Xray API inbound that answers stats queries. */
    public final int apiPort;

    public ServerConfig(int apiPort) {
        this.apiPort = apiPort;
    }
}
