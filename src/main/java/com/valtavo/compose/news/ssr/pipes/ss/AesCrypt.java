/*
 * Registers six AES method names, all mapped to this class name, and builds the matching cipher
 * for each. The constructor reads the key size from the name, and createCipher picks counter or
 * CFB mode from the suffix. The base class handles keying and the IV.
 */
package com.valtavo.compose.news.ssr.pipes.ss;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;

import java.util.HashMap;
import java.util.Map;

/**
 * AES in CFB and CTR mode: "aes-128-cfb" ... "aes-256-ctr".
 */
public class AesCrypt extends CryptBase {

    public static Map<String, String> getCiphers() {
        Map<String, String> ciphers = new HashMap<>();
        for (String size : new String[]{"128", "192", "256"}) {
            ciphers.put("aes-" + size + "-cfb", AesCrypt.class.getName());
            ciphers.put("aes-" + size + "-ctr", AesCrypt.class.getName());
        }
        return ciphers;
    }

    public AesCrypt(String method, String password) {
        // "aes-256-ctr".substring(4, 7) is "256", so the key is 256 / 8 = 32 bytes. The IV is 16
        // bytes, one AES block. A name shorter than 7 characters, or without digits at that spot,
        // throws here.
        super(method, password, Integer.parseInt(method.substring(4, 7)) / 8, 16);
    }

    @Override
    protected StreamCipher createCipher() {
        // Names ending in "ctr" get SIC, BouncyCastle's counter mode. Every other name gets CFB
        // with 128-bit feedback, which is one full block.
        return method.endsWith("ctr") ? SICBlockCipher.newInstance(AESEngine.newInstance())
                : CFBBlockCipher.newInstance(AESEngine.newInstance(), 128);
    }
}
