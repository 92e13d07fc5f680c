// Stand-in for sing-box's Android library (libbox, io.nekohasekai.libbox): the core is not here.
// One DNS lookup the core hands to a LocalDNSTransport: it gets the addresses or a DNS error code.
package io.nekohasekai.libbox;

public class ExchangeContext {
    public String result;
    public int errorCode = -1;

    public void success(String result) { this.result = result; }

    public void errorCode(int code) { this.errorCode = code; }
}
