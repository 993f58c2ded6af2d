/*
 * Drives the app end to end through the device helper. Each test prepares published files and
 * storage, launches, taps and waits for screen or dialog text, then checks storage, the log and
 * whether the game started.
 */
package com.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EtkilesimTest extends Ortam {
  @Test
  public void onarBozukDosyalariIndirirVazgecOyunuBaslatir() throws Exception {
    kurulu();
    // Size and time stay the same, so the normal startup still reports the files current, and only
    // the explicit repair rehashes a.bin.
    sessizceBoz();
    cihaz.baslat();
    gor("Oyun dosyaları güncel (sürüm 1).");
    cihaz.dokun("Dosyaları Onar");
    gor("Bütün oyun dosyaları baştan doğrulanacak");
    cihaz.dokun("Onar");
    gor("1 dosya onarıldı.");
    oyunBaslar();
    ayni(new File(oyun, "a.bin"), depo("a.bin"));
    // A second repair on intact files reports every file verified, and Cancel in the repair dialog
    // still starts the game.
    cihaz.baslat();
    cihaz.dokun("Dosyaları Onar");
    cihaz.dokun("Onar");
    gor("Bütün dosyalar doğrulandı.");
    cihaz.baslat();
    cihaz.dokun("Dosyaları Onar");
    cihaz.dokun("Vazgeç");
    oyunBaslar();
  }

  @Test
  public void reddedilenListeTamOnarimYaptirir() throws Exception {
    kurulu();
    sessizceBoz();
    // Listing a.bin in reddedilen.txt makes the launch repair it without a tap, and the list is
    // expected to be gone afterwards.
    yaz(depo(".tm2/reddedilen.txt"), "a.bin".getBytes());
    cihaz.baslat();
    gor("1 dosya onarıldı.");
    oyunBaslar();
    assertFalse(depo(".tm2/reddedilen.txt").exists());
    ayni(new File(oyun, "a.bin"), depo("a.bin"));
  }

  @Test
  public void sunucuYoksaYalnizEksiksizKuruluSurumleBaslar() throws Exception {
    kurulu();
    // A server may write the manifest's sha256 in upper case; the saved copy must still be taken.
    File l = new File(cdn, "android/latest.json");
    JSONObject j = new JSONObject(oku(l));
    yaz(l, j.put("sha256", j.getString("sha256").toUpperCase(Locale.ROOT)).toString().getBytes());
    cihaz.baslat();
    gor("Oyun dosyaları güncel (sürüm 1).");
    oyunBaslar();
    // With the server stopped, a complete install starts offline, while an existing
    // reddedilen.txt, even an empty one, or a missing installed file stops that start.
    sunucu.stop(0);
    cihaz.baslat();
    gor("Güncelleme sunucusuna ulaşılamadı. Kurulu sürümle başlatılıyor...");
    oyunBaslar();
    yaz(depo(".tm2/reddedilen.txt"), new byte[0]);
    cihaz.baslat();
    gor("Güncelleme sunucusuna ulaşılamıyor.");
    depo(".tm2/reddedilen.txt").delete();
    depo("b/c.txt").delete();
    cihaz.baslat();
    gor("Güncelleme sunucusuna ulaşılamıyor.");
    assertFalse(cihaz.oyunBasladi);
  }

  @Test
  public void hatalarDugmeleriyleGosterilirYenidenDeneTekrarCalisir() throws Exception {
    // The server folder is still empty, so nothing is installed and the error offers retry and
    // settings but no repair button.
    yaz(new File(oyun, "a.bin"), rastgele(10));
    String url = sunucu(0);
    ac(url);
    gor("Güncelleme sunucusuna ulaşılamıyor. İnternet bağlantınızı kontrol edip yeniden deneyin.",
        "[Yeniden Dene] [Ayarlar]");
    cihaz.bekle(() -> false, 600);
    assertTrue(cihaz.ekran().contains("ulaşılamıyor"));
    assertFalse(cihaz.ekran().contains("[Dosyaları Onar]"));
    yayinla(1);
    cihaz.dokun("Yeniden Dene");
    gor("Güncelleme tamamlandı (sürüm 1).");
    depo("a.bin").delete();
    // 1 << 20 reports 1 MiB free, 256 blocks of 4096 bytes, and the download is expected to be
    // refused for lack of space.
    ac(url, 1 << 20, false);
    gor("Cihazda yeterli boş alan yok.");
  }

  @Test
  public void ayarKaydedilenSunucuyuOnceDenerBosuGomuluyeBirakir() throws Exception {
    yaz(new File(oyun, "a.bin"), rastgele(10));
    yayinla(1);
    String url = sunucu(0);
    // With no saved setting the embedded address is tried. A blank entry must keep it, which shows
    // as a second attempt and none at the local server.
    ac(null);
    gor("Güncelleme sunucusuna ulaşılamıyor.");
    cihaz.dokun("Ayarlar");
    gor("Boş bırakılırsa gömülü adres kullanılır: https://cdn.example/");
    cihaz.gir("  ");
    cihaz.dokun("Kaydet");
    assertTrue(cihaz.bekle(() -> gunlukte("CDN deneniyor", 2), 30000));
    gor("Güncelleme sunucusuna ulaşılamıyor.");
    assertEquals(0, kez(gunluk(), "CDN deneniyor: http://127"));
    String ayar = url.substring("http://".length());
    cihaz.dokun("Ayarlar");
    cihaz.gir(" " + ayar + " ");
    cihaz.dokun("Kaydet");
    gor("Güncelleme tamamlandı (sürüm 1).");
    assertEquals(ayar, RuntimeEnvironment.getApplication()
        .getSharedPreferences("tm2", 0).getString("cdn", null));
  }

  @Test
  public void mobilVerideBuyukIndirmeOnceSorulur() throws Exception {
    // 21 << 20 is 21 MiB, 336 pieces of 64 KiB, and on cellular the download is asked about first.
    yaz(new File(oyun, "a.bin"), rastgele(21 << 20));
    yayinla(1);
    // One chunk file is removed, so the agreed download fails on the missing piece, and restoring
    // it lets retry finish.
    File parca = new File(cdn, "android/chunks").listFiles()[0].listFiles()[0];
    byte[] z = Files.readAllBytes(parca.toPath());
    parca.delete();
    ac(sunucu(0), -1, true);
    gor("Mobil veri");
    cihaz.dokun("İndir");
    gor("Sunucuda bir güncelleme parçası eksik.");
    yaz(parca, z);
    cihaz.dokun("Yeniden Dene");
    gor("Güncelleme tamamlandı (sürüm 1).");
    // A new length gives a new seed and new bytes, and waiting for Wi-Fi leaves a download button
    // on screen.
    yaz(new File(oyun, "a.bin"), rastgele((21 << 20) + 1));
    yayinla(2);
    cihaz.baslat();
    cihaz.dokun("Wi-Fi'yi bekle");
    gor("İndirme Wi-Fi bağlantısını bekliyor.", "[İndir]");
    cihaz.dokun("İndir");
    gor("Güncelleme tamamlandı (sürüm 2).");
  }

  @Test
  public void geriGuncellemeyiSessizceKeser() throws Exception {
    // The socket accepts but never answers, so the request hangs. Back must then let the
    // TM2Guncelleme thread end without HATA in the log.
    try (ServerSocket bekleyen = new ServerSocket(0)) {
      ac("127.0.0.1:" + bekleyen.getLocalPort());
      assertTrue(cihaz.bekle(() -> gunlukte("CDN deneniyor: http://127", 1), 30000));
      cihaz.geri();
      cihaz.adim();
    }
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("TM2Guncelleme")) t.join(30000);
    assertFalse(gunluk().contains("HATA"));
  }

  @Test
  public void eskiKurulumKalintilariSilinir() throws Exception {
    // The version marker, extracted_ui and .BAK files under pack are expected gone, while other
    // pack files are kept.
    for (String y : new String[] {".gamedata_version", "extracted_ui/a.png", "pack/x.BAK", "pack/y.dat"})
      yaz(depo(y), new byte[1]);
    ac(null);
    gor("Güncelleme sunucusuna ulaşılamıyor.");
    assertFalse(depo(".gamedata_version").exists());
    assertFalse(depo("extracted_ui").exists());
    assertFalse(depo("pack/x.BAK").exists());
    assertTrue(depo("pack/y.dat").exists());
  }

  @Test
  public void gelistiriciKipiYalnizVarligaBakar() throws Exception {
    kurulu();
    // With the gelistirici marker, a 3-byte a.bin still counts as current and is left untouched.
    yaz(depo("a.bin"), new byte[3]);
    yaz(depo(".tm2/gelistirici"), new byte[0]);
    cihaz.baslat();
    gor("Oyun dosyaları güncel (sürüm 1).");
    assertEquals(3, depo("a.bin").length());
  }
}
