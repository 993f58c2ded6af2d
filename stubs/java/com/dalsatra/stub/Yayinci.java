/*
 * Stand-in for the update server's publishing side, which cannot be had here. It turns a folder of
 * game files and a version number into the server's android/ channel: zstd pieces under
 * chunks/<first two hex digits>/<sha>.zst, a manifest signed with the stand-in's private key, and
 * latest.json naming it.
 *   java ... com.dalsatra.stub.Yayinci FOLDER VERSION OUT [PIECE_SIZE]
 */
package com.dalsatra.stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Yayinci {
  /** The private half of the key pair whose public half the app embeds (Imza). */
  private static final String OZEL_ANAHTAR =
      "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCDtsCgOpM6Kk0Vv5elg2LlX4XMQqGqTf6LEN6WgaQhhWg==";
  public static final int PARCA = 1 << 20;

  public static void main(String[] a) throws Exception {
    yayinla(new File(a[0]), Long.parseLong(a[1]), new File(a[2]),
        a.length > 3 ? Integer.parseInt(a[3]) : PARCA);
  }

  /** Publishes klasor as version surum into cikis/android/; returns the channel folder. */
  public static File yayinla(File klasor, long surum, File cikis, int parca) throws Exception {
    File kanal = new File(cikis, "android");
    List<String> onceki = new ArrayList<>();
    File latest = new File(kanal, "latest.json");
    if (latest.isFile()) {
      JSONObject l = new JSONObject(oku(latest));
      JSONArray eski = new JSONObject(oku(new File(kanal, l.getString("manifest"))))
          .getJSONArray("files");
      for (int i = 0; i < eski.length(); i++) onceki.add(eski.getJSONObject(i).getString("path"));
    }
    List<String> yollar = new ArrayList<>();
    topla(klasor, "", yollar);
    JSONArray dosyalar = new JSONArray();
    for (String yol : yollar) {
      byte[] veri = Files.readAllBytes(new File(klasor, yol).toPath());
      JSONArray parcalar = new JSONArray();
      for (int ofset = 0; ofset < veri.length; ofset += parca) {
        int uz = Math.min(parca, veri.length - ofset);
        byte[] ham = new byte[uz];
        System.arraycopy(veri, ofset, ham, 0, uz);
        String sha = sha256(ham);
        byte[] z = com.github.luben.zstd.Zstd.compress(ham, 3);
        File zf = new File(kanal, "chunks/" + sha.substring(0, 2) + "/" + sha + ".zst");
        zf.getParentFile().mkdirs();
        Files.write(zf.toPath(), z);
        parcalar.put(new JSONObject().put("sha256", sha).put("size", uz)
            .put("zsize", z.length).put("offset", ofset));
      }
      dosyalar.put(new JSONObject().put("path", yol).put("size", veri.length)
          .put("sha256", sha256(veri)).put("chunks", parcalar));
      onceki.remove(yol);
    }
    byte[] manifest = new JSONObject().put("version", surum).put("files", dosyalar)
        .put("delete", new JSONArray(onceki)).toString().getBytes(StandardCharsets.UTF_8);
    String ad = "manifest-" + surum + ".json";
    kanal.mkdirs();
    Files.write(new File(kanal, ad).toPath(), manifest);
    Signature s = Signature.getInstance("SHA256withECDSA");
    s.initSign(KeyFactory.getInstance("EC").generatePrivate(
        new PKCS8EncodedKeySpec(Base64.getDecoder().decode(OZEL_ANAHTAR))));
    s.update(manifest);
    Files.write(latest.toPath(), new JSONObject().put("version", surum).put("manifest", ad)
        .put("sha256", sha256(manifest)).put("sig", Base64.getEncoder().encodeToString(s.sign()))
        .toString().getBytes(StandardCharsets.UTF_8));
    return kanal;
  }

  private static void topla(File dizin, String onek, List<String> yollar) {
    File[] c = dizin.listFiles();
    if (c == null) return;
    java.util.Arrays.sort(c);
    for (File f : c) {
      if (f.isDirectory()) topla(f, onek + f.getName() + "/", yollar);
      else yollar.add(onek + f.getName());
    }
  }

  static String oku(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  public static String sha256(byte[] b) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
  }
}
