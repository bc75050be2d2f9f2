/*
 * Each relayed TCP connection uses two pipes that point at each other. What one reads passes
 * through its own afterDL and the partner's beforeUL, then is written on the partner's channel.
 * ops() re-registers the channel with the pipe attached, so the selector loop can hand ready keys
 * back to the pipe. Neither pipe reads until onTunnelEstablished. Backpressure drops OP_READ on
 * the reader while its partner holds unsent bytes, and dispose on either side closes both.
 */
package com.valtavo.compose.news.ssr.pipes;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * One side of a relayed connection over a selector: what it reads goes to its partner pipe, which
 * writes it out. The relay's selector loop calls onConnectable / onReadable / onWritable.
 */
public abstract class TunnelPipe extends TunnelBase {

    private static final int BUFFER_SIZE = 16384;
    // Room left in the read buffer for what beforeUL adds (the cipher's IV)
    private static final int RESERVE = 64;

    protected final InetSocketAddress destAddress;
    private final SocketChannel channel;
    private final Selector selector;
    /**
     * One buffer per pipe serves the connect header and every read.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
    private TunnelPipe partner;
    private ByteBuffer remain;
    private boolean disposed;

    public abstract boolean isTunnelEstablished();

    public abstract void onConnect(ByteBuffer buffer) throws IOException;

    public abstract void beforeUL(ByteBuffer buffer) throws IOException;

    public abstract void afterDL(ByteBuffer buffer) throws IOException;

    public abstract void onDispose();

    /**
     * Outbound form: a new non-blocking channel whose ServerAddress defaults to the destination.
     */
    public TunnelPipe(InetSocketAddress destAddress, Selector selector) throws IOException {
        this.destAddress = destAddress;
        ServerAddress = destAddress;
        this.selector = selector;
        channel = SocketChannel.open();
        channel.configureBlocking(false);
    }

    /**
     * Wraps a channel that is already accepted; it has no destination of its own.
     */
    public TunnelPipe(SocketChannel inputChannel, Selector selector) {
        destAddress = null;
        this.selector = selector;
        channel = inputChannel;
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public void setPartner(TunnelPipe partner) {
        this.partner = partner;
    }

    /**
     * Registering again with the same selector replaces the interest set. For example, READ|WRITE
     * with WRITE removed leaves READ.
     */
    private void ops(int add, int remove) throws IOException {
        if (channel.isBlocking()) channel.configureBlocking(false);
        SelectionKey key = channel.keyFor(selector);
        int current = key == null ? 0 : key.interestOps();
        channel.register(selector, (current | add) & ~remove, this);
    }

    public void connect() throws IOException {
        // A connect that completes at once runs onConnect straight away; otherwise the pipe waits
        // for OP_CONNECT.
        if (channel.connect(ServerAddress)) {
            onConnect(buffer);
        } else {
            ops(SelectionKey.OP_CONNECT, 0);
        }
    }

    protected void onTunnelEstablished() throws IOException {
        ops(SelectionKey.OP_READ, 0);
        // The partner must be set before this runs, as LocalRelay does before connect().
        partner.ops(SelectionKey.OP_READ, 0);
    }

    /**
     * Writes what it can; the rest is kept and flushed when the channel is writable again.
     */
    protected boolean write(ByteBuffer data) throws IOException {
        while (data.hasRemaining() && channel.write(data) > 0) ;
        if (!data.hasRemaining()) return true;
        // The rest is copied because the caller's buffer is reused by the next read. For example,
        // 10000 bytes with 6000 accepted leaves 4000 in remain.
        remain = ByteBuffer.allocate(data.remaining());
        remain.put(data).flip();
        ops(SelectionKey.OP_WRITE, 0);
        return false;
    }

    public void onConnectable() {
        try {
            // false means the connect is still pending, so the pipe waits for the next OP_CONNECT.
            if (!channel.finishConnect()) return;
            ops(0, SelectionKey.OP_CONNECT);
            onConnect(buffer);
        } catch (IOException e) {
            dispose();
        }
    }

    public void onReadable() {
        try {
            buffer.clear();
            // Reads at most 16384 − 64 = 16320 bytes.
            buffer.limit(BUFFER_SIZE - RESERVE);
            int n = channel.read(buffer);
            // −1 is end of stream, which closes both pipes.
            if (n < 0) {
                dispose();
                return;
            }
            buffer.flip();
            afterDL(buffer);
            if (isTunnelEstablished() && buffer.hasRemaining()) {
                partner.beforeUL(buffer);
                // Reading pauses until the partner has flushed what it could not write
                if (!partner.write(buffer)) ops(0, SelectionKey.OP_READ);
            }
        } catch (IOException e) {
            dispose();
        }
    }

    public void onWritable() {
        try {
            // Once remain is fully written, OP_WRITE is dropped and the partner, paused when the
            // write fell short, reads again. A second partial write replaces remain and keeps
            // OP_WRITE.
            if (write(remain)) {
                remain = null;
                ops(0, SelectionKey.OP_WRITE);
                partner.ops(SelectionKey.OP_READ, 0);
            }
        } catch (IOException e) {
            dispose();
        }
    }

    public void dispose() {
        // The flag stops the mutual recursion: A disposes B, and B's call back into A returns at
        // once.
        if (disposed) return;
        disposed = true;
        try {
            // Closing the channel cancels its selection key, so the selector stops reporting it.
            channel.close();
        } catch (IOException ignored) {
        }
        if (partner != null) partner.dispose();
        onDispose();
    }
}
