/*
 * Maps the single name "bf-cfb" to this class and builds Blowfish in CFB mode on the shared base,
 * which derives the key and handles the IV.
 */
package com.valtavo.compose.news.ssr.pipes.ss;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;

import java.util.Collections;
import java.util.Map;

/**
 * Blowfish in CFB mode: "bf-cfb".
 */
public class BlowFishCrypt extends CryptBase {

    public static Map<String, String> getCiphers() {
        return Collections.singletonMap("bf-cfb", BlowFishCrypt.class.getName());
    }

    public BlowFishCrypt(String method, String password) {
        // The key is fixed at 16 bytes. The IV is 8 bytes, one Blowfish block.
        super(method, password, 16, 8);
    }

    @Override
    protected StreamCipher createCipher() {
        // The 64-bit feedback equals the 8-byte block.
        return CFBBlockCipher.newInstance(new BlowfishEngine(), 64);
    }
}
