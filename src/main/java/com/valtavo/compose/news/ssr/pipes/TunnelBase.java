/*
 * Base type whose only state is the proxy server address, a public mutable field.
 */
package com.valtavo.compose.news.ssr.pipes;

import java.net.InetSocketAddress;

public abstract class TunnelBase {
    public InetSocketAddress ServerAddress;   //代理服务器地址（IP:PORT）
}
