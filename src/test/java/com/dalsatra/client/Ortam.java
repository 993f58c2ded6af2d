package com.dalsatra.client;

import static org.junit.Assert.assertTrue;

import com.dalsatra.stub.CdnSunucu;
import com.dalsatra.stub.Cihaz;
import com.dalsatra.stub.Yayinci;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/** The app's files, the update server stand-in and the device stand-in for one test. */
public abstract class Ortam {
  static final int PARCA = 64 << 10;
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  File oyun, cdn;
  HttpServer sunucu;
  Cihaz cihaz;

  @Before
  public void kur() throws Exception {
    oyun = tmp.newFolder("oyun");
    cdn = tmp.newFolder("cdn");
  }

  @After
  public void kapat() {
    if (cihaz != null) {
      cihaz.geri();
      cihaz.adim();
    }
    if (sunucu != null) sunucu.stop(0);
  }

  static byte[] rastgele(int n) {
    byte[] b = new byte[n];
    new Random(n).nextBytes(b);
    return b;
  }

  static void yaz(File f, byte[] b) throws Exception {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), b);
  }

  static String oku(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  void yayinla(long surum) throws Exception {
    Yayinci.yayinla(oyun, surum, cdn, PARCA);
  }

  String sunucu(long hiz) throws Exception {
    sunucu = CdnSunucu.baslat(cdn, 0, hiz);
    return "http://127.0.0.1:" + sunucu.getAddress().getPort() + "/";
  }

  /** Launches the app on a new device stand-in: free space from the disk, Wi-Fi. */
  Cihaz ac(String ayar) {
    cihaz = new Cihaz(ayar, -1, false, false);
    cihaz.baslat();
    return cihaz;
  }

  static File depo(String yol) {
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), yol);
  }

  static String gunluk() throws Exception {
    return oku(depo(".tm2/gunluk.txt"));
  }

  /** Waits until each text shows, on the screen or in the open dialog. */
  void gor(String... metinler) {
    for (String m : metinler) assertTrue(m + " / " + cihaz.ekran(), cihaz.bekle(m));
  }

  void oyunBaslar() {
    assertTrue(cihaz.ekran(), cihaz.bekle(() -> cihaz.oyunBasladi, 30000));
  }

  /** Installs version 1 of a.bin (4 pieces), b/c.txt and ayar.cfg from the server; its address. */
  String kurulu() throws Exception {
    yaz(new File(oyun, "a.bin"), rastgele(4 * PARCA - 100));
    yaz(new File(oyun, "b/c.txt"), "c".getBytes());
    yaz(new File(oyun, "ayar.cfg"), "ses=1".getBytes());
    yayinla(1);
    String url = sunucu(0);
    ac(url);
    gor("Güncelleme tamamlandı (sürüm 1).");
    oyunBaslar();
    return url;
  }
}
