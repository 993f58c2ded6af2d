package com.dalsatra.client;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Manifest imzasi: gomulu P-256 acik anahtariyla SHA256withECDSA. */
final class Imza {
    private static final String ACIK_ANAHTAR =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEPzsagrnyL5RgFhlG2bcv1XxmITbHvJCNLGlcXwgIUaOl5N6r"
            + "sH2P5RjbynhHupuzAK1x6HxMYIfN61ZZDmIhsA==";

    /** {@code imza}: verinin base64 kodlu imzasi. Bozuk ya da yanlis imza false verir. */
    static boolean dogrula(byte[] veri, String imza) {
        try {
            PublicKey k = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(ACIK_ANAHTAR, Base64.DEFAULT)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(k);
            s.update(veri);
            return s.verify(Base64.decode(imza, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
