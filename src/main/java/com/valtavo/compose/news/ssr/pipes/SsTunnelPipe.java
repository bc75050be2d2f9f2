/*
 * The node side of a relayed connection. The base constructor opens a fresh non-blocking channel,
 * and ServerAddress is then pointed at the node while destAddress keeps the app's target. Once
 * connected, it writes the target address header, encrypts everything sent to the node and
 * decrypts what comes back.
 */
package com.valtavo.compose.news.ssr.pipes;

import com.valtavo.compose.news.ssr.pipes.ss.ICrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;

/**
 * Pipe to the node: connects to ServerAddress, sends the target address first, and every byte both
 * ways goes through the node's cipher.
 */
public final class SsTunnelPipe extends TunnelPipe {

    private final ICrypt cipher;
    private boolean established;

    public SsTunnelPipe(InetSocketAddress destAddress, Selector selector, InetSocketAddress server,
                        ICrypt cipher) throws IOException {
        super(destAddress, selector);
        // Replaces the base default (the target), so connect() dials the node instead.
        ServerAddress = server;
        this.cipher = cipher;
    }

    @Override
    public boolean isTunnelEstablished() {
        return established;
    }

    @Override
    public void onConnect(ByteBuffer buffer) throws IOException {
        byte[] ip = destAddress.getAddress().getAddress();
        buffer.clear();
        buffer.put((byte) (ip.length == 4 ? 1 : 4)).put(ip).putShort((short) destAddress.getPort());
        buffer.flip();
        beforeUL(buffer);
        // A partial header write throws instead of waiting, and the caller's catch then disposes
        // the pipe.
        if (!write(buffer)) throw new IOException("address not sent");
        established = true;
        // Reading on both sides starts only after the header is sent.
        onTunnelEstablished();
    }

    @Override
    public void beforeUL(ByteBuffer buffer) {
        transform(buffer, true);
    }

    @Override
    public void afterDL(ByteBuffer buffer) {
        transform(buffer, false);
    }

    /**
     * Replaces the buffer's content with the cipher output, which can be longer than the input.
     */
    private void transform(ByteBuffer buffer, boolean encrypt) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = new byte[buffer.remaining()];
        buffer.get(in);
        if (encrypt) cipher.encrypt(in, out);
        else cipher.decrypt(in, out);
        buffer.clear();
        buffer.put(out.toByteArray()).flip();
    }

    @Override
    public void onDispose() {
    }
}
