/*
 * A tunnel pipe with no handshake and no data transformation: it reports itself established from
 * the start, and its upload and download hooks leave the buffers untouched. Traffic therefore
 * passes through the channel that TunnelPipe manages unchanged.
 */
package com.valtavo.compose.news.ssr.pipes;

import androidx.compose.runtime.internal.StabilityInferred;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

@StabilityInferred(parameters = 0)
public final class PlainTunnelPipe extends TunnelPipe {

    @Override
    public boolean isTunnelEstablished() {
        return true;
    }

    @Override
    public void onConnect(ByteBuffer buffer) throws IOException {
        // With nothing to negotiate, connecting hands control straight to onTunnelEstablished.
        onTunnelEstablished();
    }

    @Override
    public void beforeUL(ByteBuffer buffer) {
    }

    @Override
    public void afterDL(ByteBuffer buffer) {
    }

    @Override
    public void onDispose() {
    }

    public PlainTunnelPipe(InetSocketAddress destAddress, Selector selector) throws IOException {
        super(destAddress, selector);
    }

    public PlainTunnelPipe(SocketChannel inputChannel, Selector selector) {
        super(inputChannel, selector);
    }
}
