package com.valtavo.compose.news.ssr.pipes.ss;

import java.io.ByteArrayOutputStream;

/**
 * Cipher contract; instances come from CryptFactory.get with the method name and key.
 */
public interface ICrypt {

    void encrypt(byte[] in, int length, ByteArrayOutputStream out);

    void encrypt(byte[] in, ByteArrayOutputStream out);

    byte[] encrypt(byte[] in);

    void decrypt(byte[] in, int length, ByteArrayOutputStream out);

    void decrypt(byte[] in, ByteArrayOutputStream out);

    byte[] decrypt(byte[] in);

    byte[] encryptOnce(byte[] in);

    byte[] decryptOnce(byte[] in);

    int getKeyLength();

    int getIVLength();
}
