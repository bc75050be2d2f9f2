package com.valtavo.compose.news.ssr.pipes.ss;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;

import java.util.Collections;
import java.util.Map;

/**
 * Blowfish in CFB mode: "bf-cfb".
 */
public class BFFormats extends StreamFormats {

    public static Map<String, String> getCiphers() {
        return Collections.singletonMap("bf-cfb", BFFormats.class.getName());
    }

    public BFFormats(String method, String password) {
        super(method, password, 16, 8);
    }

    @Override
    protected StreamCipher createCipher() {
        return CFBBlockCipher.newInstance(new BlowfishEngine(), 64);
    }
}
