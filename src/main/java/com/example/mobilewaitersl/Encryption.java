package com.example.mobilewaitersl;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// criptarea codului de activare pentru versiunile de Android mai vechi (ca sconfig.encrypt, pe siruri)
public class Encryption {

    public static String encrypt(String key, String data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("md5");
        SecretKeySpec skeySpec = new SecretKeySpec(md.digest(key.getBytes("UTF-8")), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.DEFAULT);
    }
}
