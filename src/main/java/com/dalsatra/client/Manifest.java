package com.dalsatra.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imzali guncelleme manifesti: {@code {"version", "files": [{"path", "size", "sha256",
 * "chunks": [{"sha256", "size", "zsize", "offset"}]}], "delete": [...]}}. Bir dosyanin parcalari
 * sirayla sabit boyutlu dilimleridir, sonuncusu daha kisa olabilir.
 */
final class Manifest {
    long surum;
    final List<Dosya> dosyalar = new ArrayList<>();
    final List<String> silinecek = new ArrayList<>();

    static final class Dosya {
        String yol, sha;
        long boyut;
        /** Oyuncu dosyasi: yalniz varligina bakilir, silinmez, parca kaynagi olmaz. */
        boolean kullanici;
        final List<Parca> parcalar = new ArrayList<>();
    }

    static final class Parca {
        String sha;
        long boyut, zboyut, ofset;
    }

    /** Eksik alan ya da gecersiz sha icin hata atar. */
    static Manifest coz(byte[] veri) throws JSONException {
        JSONObject j = new JSONObject(new String(veri, StandardCharsets.UTF_8));
        Manifest m = new Manifest();
        m.surum = j.getLong("version");
        JSONArray fs = j.getJSONArray("files");
        for (int i = 0; i < fs.length(); i++) {
            JSONObject o = fs.getJSONObject(i);
            Dosya f = new Dosya();
            f.yol = o.getString("path");
            f.boyut = o.getLong("size");
            f.sha = sha(o);
            f.kullanici = oyuncuDosyasi(f.yol);
            JSONArray ps = o.getJSONArray("chunks");
            for (int k = 0; k < ps.length(); k++) {
                JSONObject c = ps.getJSONObject(k);
                Parca p = new Parca();
                p.sha = sha(c);
                p.boyut = c.getLong("size");
                p.zboyut = c.getLong("zsize");
                p.ofset = c.getLong("offset");
                f.parcalar.add(p);
            }
            m.dosyalar.add(f);
        }
        JSONArray sil = j.getJSONArray("delete");
        for (int i = 0; i < sil.length(); i++) m.silinecek.add(sil.getString(i));
        return m;
    }

    private static String sha(JSONObject o) throws JSONException {
        String s = o.getString("sha256");
        if (!gecerliSha(s)) throw new JSONException("gecersiz sha256: " + s);
        return s;
    }

    /** Tam 64 kucuk harf onaltilik rakam. */
    static boolean gecerliSha(String s) {
        return s != null && s.matches("[0-9a-f]{64}");
    }

    /** Oyunun oyuncu icin tuttugu ayar dosyalari (.cfg, buyuk/kucuk harf fark etmez). */
    static boolean oyuncuDosyasi(String yol) {
        return yol.toLowerCase(Locale.ROOT).endsWith(".cfg");
    }
}
