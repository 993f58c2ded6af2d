package com.dalsatra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.dalsatra.stub.CdnSunucu;
import com.dalsatra.stub.Cihaz;
import com.dalsatra.stub.Yayinci;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's files, the update server stand-in and the device stand-in for one test. */
public abstract class Ortam {
  static final int PARCA = 64 << 10;
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  File oyun, cdn;
  HttpServer sunucu;
  Cihaz cihaz;

  /** Runs a test class on the app built with src/test/varliklar/NAME, NAME being its own less "Test". */
  public static class VarlikKosucu extends RobolectricTestRunner {
    public VarlikKosucu(Class<?> c) throws InitializationError {
      super(c);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
      Properties p = new Properties();
      p.putAll(super.getBuildSystemApiProperties());
      String ad = getTestClass().getJavaClass().getSimpleName().replace("Test", "");
      p.setProperty("android_resource_apk",
          new File("target/" + ad.toLowerCase(Locale.ROOT) + ".apk").getAbsolutePath());
      return p;
    }
  }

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

  static void ayni(File a, File b) throws Exception {
    assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
  }

  static int kez(String metin, String parca) {
    return metin.split(java.util.regex.Pattern.quote(parca), -1).length - 1;
  }

  static boolean gunlukte(String parca, int kez) {
    try {
      return kez(gunluk(), parca) >= kez;
    } catch (Exception e) {
      return false;
    }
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
    return ac(ayar, -1, false);
  }

  Cihaz ac(String ayar, long bos, boolean hucresel) {
    cihaz = new Cihaz(ayar, bos, hucresel, false);
    cihaz.baslat();
    return cihaz;
  }

  static File depo(String yol) {
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), yol);
  }

  /** Overwrites a.bin on disk, keeping its size and time, so only a full check finds it. */
  static void sessizceBoz() throws Exception {
    File a = depo("a.bin");
    long zaman = a.lastModified();
    yaz(a, new byte[(int) a.length()]);
    a.setLastModified(zaman);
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
