/*
 * Implements the stream encryption shared by the cipher classes. The constructor derives the key
 * once from the password, and subclasses only supply an unkeyed StreamCipher through createCipher.
 * The streaming encrypt and decrypt calls each keep their own cipher across calls, created on
 * first use. encrypt writes a fresh random IV before its first output, and decrypt collects the
 * peer's IV from the first ivLength input bytes. encryptOnce and decryptOnce handle one whole
 * message with a new cipher and leave both streaming states alone.
 */
package com.valtavo.compose.news.ssr.pipes.ss;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.generators.OpenSSLPBEParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Stream cipher of the shadowsocks kind: key from the password (EVP_BytesToKey with MD5), a random
 * IV sent ahead of the first encrypted bytes, separate states for the two directions.
 */
public abstract class CryptBase implements ICrypt {

    /**
     * One generator is shared by all instances and is used only for IVs.
     */
    private static final SecureRandom random = new SecureRandom();
    protected final String method;
    private final byte[] key;
    private final int keyLength;
    private final int ivLength;
    /**
     * Null until the first encrypt call. After that it carries one keystream across every call, so
     * chunks must be passed in order.
     */
    private StreamCipher encCipher;
    private StreamCipher decCipher;
    /**
     * Collects IV bytes until ivLength have arrived. It is never reset, so one instance decrypts
     * one incoming stream.
     */
    private final ByteArrayOutputStream decIV = new ByteArrayOutputStream();

    protected CryptBase(String method, String password, int keyLength, int ivLength) {
        this.method = method;
        this.keyLength = keyLength;
        this.ivLength = ivLength;
        OpenSSLPBEParametersGenerator generator = new OpenSSLPBEParametersGenerator();
        // The salt is empty, so the same password and key length always give the same key.
        generator.init(password.getBytes(StandardCharsets.UTF_8), new byte[0]);
        // The generator takes bits, so a 16-byte key asks for 128.
        key = ((KeyParameter) generator.generateDerivedParameters(keyLength * 8)).getKey();
    }

    /**
     * Must return a new, unkeyed cipher on each call, because the streaming pair and each
     * once-call key their own instance.
     */
    protected abstract StreamCipher createCipher();

    private StreamCipher start(boolean encrypt, byte[] iv) {
        StreamCipher cipher = createCipher();
        // The direction flag matters for CFB. The counter-based and Salsa/ChaCha engines produce
        // the same keystream either way.
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        return cipher;
    }

    /**
     * `length` is used as an end index: bytes from off up to length are processed. For example,
     * off 16 and length 100 writes 84 bytes.
     */
    private static void process(StreamCipher cipher, byte[] in, int off, int length, ByteArrayOutputStream out) {
        byte[] result = new byte[length - off];
        cipher.processBytes(in, off, result.length, result, 0);
        out.write(result, 0, result.length);
    }

    @Override
    public void encrypt(byte[] in, int length, ByteArrayOutputStream out) {
        // The IV goes out ahead of the first ciphertext so the peer can start its own cipher.
        // Later calls add no IV.
        if (encCipher == null) {
            byte[] iv = new byte[ivLength];
            random.nextBytes(iv);
            encCipher = start(true, iv);
            out.write(iv, 0, iv.length);
        }
        // For example, a first chunk of 10 bytes with a 16-byte IV yields 26 bytes out, and a
        // later 10-byte chunk yields 10.
        process(encCipher, in, 0, length, out);
    }

    @Override
    public void encrypt(byte[] in, ByteArrayOutputStream out) {
        encrypt(in, in.length, out);
    }

    @Override
    public byte[] encrypt(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encrypt(in, in.length, out);
        return out.toByteArray();
    }

    @Override
    public void decrypt(byte[] in, int length, ByteArrayOutputStream out) {
        int off = 0;
        if (decCipher == null) {
            // The IV may arrive split over several reads
            off = Math.min(length, ivLength - decIV.size());
            decIV.write(in, 0, off);
            // With a 16-byte IV, a first read of 10 bytes stores all 10 and returns with nothing
            // written. A second read of 20 takes min(20, 6) = 6 bytes to finish the IV and
            // decrypts the other 14.
            if (decIV.size() < ivLength) return;
            decCipher = start(false, decIV.toByteArray());
        }
        // Once the cipher exists, off stays 0 and the whole chunk is decrypted.
        process(decCipher, in, off, length, out);
    }

    @Override
    public void decrypt(byte[] in, ByteArrayOutputStream out) {
        decrypt(in, in.length, out);
    }

    @Override
    public byte[] decrypt(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decrypt(in, in.length, out);
        return out.toByteArray();
    }

    @Override
    public byte[] encryptOnce(byte[] in) {
        // The output is the IV followed by ciphertext from a throwaway cipher.
        byte[] iv = new byte[ivLength];
        random.nextBytes(iv);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv, 0, iv.length);
        process(start(true, iv), in, 0, in.length, out);
        return out.toByteArray();
    }

    @Override
    public byte[] decryptOnce(byte[] in) {
        // The first ivLength bytes are the IV and the rest is ciphertext. For example, 40 bytes
        // with a 16-byte IV give 24 bytes of plaintext.
        byte[] iv = java.util.Arrays.copyOf(in, ivLength);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        process(start(false, iv), in, ivLength, in.length, out);
        return out.toByteArray();
    }

    @Override
    public int getKeyLength() {
        return keyLength;
    }

    @Override
    public int getIVLength() {
        return ivLength;
    }
}
