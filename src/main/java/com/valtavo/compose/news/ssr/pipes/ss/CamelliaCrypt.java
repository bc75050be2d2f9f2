/*
 * Registers three Camellia names for this class and builds Camellia in CFB mode. The key size
 * comes from the name, and keying and the IV come from the base class.
 */
package com.valtavo.compose.news.ssr.pipes.ss;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.CamelliaEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;

import java.util.HashMap;
import java.util.Map;

/**
 * Camellia in CFB mode: "camellia-128-cfb", "camellia-192-cfb", "camellia-256-cfb".
 */
public class CamelliaCrypt extends CryptBase {

    public static Map<String, String> getCiphers() {
        Map<String, String> ciphers = new HashMap<>();
        for (String size : new String[]{"128", "192", "256"}) {
            ciphers.put("camellia-" + size + "-cfb", CamelliaCrypt.class.getName());
        }
        return ciphers;
    }

    public CamelliaCrypt(String method, String password) {
        // "camellia-192-cfb".substring(9, 12) is "192", which gives a 24-byte key. The IV is 16
        // bytes, one Camellia block.
        super(method, password, Integer.parseInt(method.substring(9, 12)) / 8, 16);
    }

    @Override
    protected StreamCipher createCipher() {
        // Feedback is a full 128-bit block for every key size.
        return CFBBlockCipher.newInstance(new CamelliaEngine(), 128);
    }
}
