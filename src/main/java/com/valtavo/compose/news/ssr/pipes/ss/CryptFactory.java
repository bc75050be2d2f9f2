/*
 * Maps cipher method names to implementing class names and builds ICrypt instances by reflection.
 * The map is filled once from four cipher families' tables. get looks up the class name for a
 * method and calls that class's (String method, String key) constructor through getObj. Any
 * failure comes back as null rather than as an exception.
 */
package com.valtavo.compose.news.ssr.pipes.ss;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CryptFactory {


    /**
     * Values are fully qualified class names for Class.forName; on a duplicate method name, the
     * table added later wins.
     */
    private static final Map<String, String> crypts = new HashMap<String, String>() {
        {
            putAll(AesCrypt.getCiphers());
            putAll(CamelliaCrypt.getCiphers());
            putAll(BlowFishCrypt.getCiphers());
            putAll(Salsa20Crypt.Companion.getCiphers());
        }
    };

    private static Logger logger = Logger.getLogger(CryptFactory.class.getName());

    public static ICrypt get(String method, String key) {
        try {
            // An unknown method gives a null class name, and getObj catches the resulting failure
            // and returns null.
            return (ICrypt) getObj(crypts.get(method), String.class, method, String.class, key);
        } catch (Exception e) {
            logger.info(e.getMessage());
            return null;
        }
    }


    // Arguments come in (type, value) pairs for the constructor lookup
    public static Object getObj(String paramString, Object... paramVarArgs) {
        Object obj = null;
        try {
            Class clazz = Class.forName(paramString);
            if (paramVarArgs.length == 0) {
                obj = clazz.newInstance();
            } else if ((paramVarArgs.length & 0x1) == 0) {
                Class[] arrayOfClass = new Class[paramVarArgs.length / 2];
                Object[] arrayOfObject = new Object[arrayOfClass.length];
                for (int i = 0, j = 0; i < paramVarArgs.length; i += 2, j++) {
                    arrayOfClass[j] = ((Class) paramVarArgs[i]);
                }
                for (int i = 1, j = 0; i < paramVarArgs.length; i += 2, j++) {
                    arrayOfObject[j] = paramVarArgs[i];
                }
                Constructor constructor = clazz.getConstructor(arrayOfClass);
                obj = constructor.newInstance(arrayOfObject);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return obj;
    }


    public static List<String> getSupportedCiphers() {
        List list = new ArrayList<String>(crypts.keySet());
        // Sorted because HashMap key order is unspecified.
        Collections.sort(list);
        return list;
    }

    public static boolean isCipherExisted(String type) {
        return crypts.get(type) != null;
    }

}
