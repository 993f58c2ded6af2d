/*
 * Checks the update flow against a local server: a fresh install, piece reuse for a changed file,
 * trust in the recorded sha, refusal of an unverifiable or older server, retries of bad pieces,
 * the delete list and log rotation.
 */
package com.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalsatra.stub.Yayinci;
import java.io.File;
import java.io.RandomAccessFile;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuncellemeTest extends Ortam {
  @Test
  public void sunucudanGuncellerVeOyunuBaslatir() throws Exception {
    // 16 * PARCA + 5 bytes make 17 pieces, plus one for c.txt, giving the 18 the log must count.
    // The 50 KiB/s limit keeps the progress line visible.
    yaz(new File(oyun, "a.bin"), rastgele(16 * PARCA + 5));
    yaz(new File(oyun, "b/c.txt"), "c".getBytes());
    yayinla(1);
    ac(sunucu(50 << 10));
    gor("   ·   ", "Güncelleme tamamlandı (sürüm 1).", "Oyun başlatılıyor...");
    oyunBaslar();
    ayni(new File(oyun, "a.bin"), depo("a.bin"));
    ayni(new File(oyun, "b/c.txt"), depo("b/c.txt"));
    assertTrue(oku(depo(".tm2/durum.json")).contains("\"surum\":1"));
    assertTrue(gunluk().contains("18 indirilecek"));
  }

  @Test
  public void degisenDosyaYalnizDegisenParcalariIndirir() throws Exception {
    kurulu();
    try (RandomAccessFile f = new RandomAccessFile(new File(oyun, "a.bin"), "rw")) {
      // Offset 2 * PARCA + 7 falls in the third of a.bin's four pieces, so one piece is fetched
      // and three are copied from the file on disk.
      f.seek(2 * PARCA + 7);
      f.write(1);
    }
    yayinla(2);
    cihaz.baslat();
    gor("Güncelleme tamamlandı (sürüm 2).");
    assertTrue(gunluk().contains("(1 indirilecek"));
    assertTrue(gunluk().contains("3 parca mevcut dosyadan"));
    ayni(new File(oyun, "a.bin"), depo("a.bin"));
  }

  @Test
  public void guncelseIndirmedenBaslarVeKayitliShayaGuvenir() throws Exception {
    kurulu();
    sessizceBoz();
    cihaz.baslat();
    gor("Oyun dosyaları güncel (sürüm 1).");
    oyunBaslar();
    // Corruption with unchanged size and time goes unnoticed and no new plan is logged. Moving the
    // time back 5 s forces a rehash and a download.
    assertEquals(1, kez(gunluk(), "Guncelleme plani"));
    File a = depo("a.bin");
    a.setLastModified(a.lastModified() - 5000);
    cihaz.baslat();
    gor("Güncelleme tamamlandı (sürüm 1).");
    ayni(new File(oyun, "a.bin"), a);
  }

  @Test
  public void dogrulanamayanYaDaEskiSunucuyuReddeder() throws Exception {
    kurulu();
    File l = new File(cdn, "android/latest.json"), m = new File(cdn, "android/manifest-1.json");
    String latest = oku(l), manifest = oku(m), degisik = manifest.replace("\"size\"", " \"size\"");
    // There are three bad cases: a reformatted manifest whose sha256 latest.json matches, a sha256
    // that matches no manifest, and latest.json naming version 2 over the version 1 manifest.
    String[][] durumlar = {
      {new JSONObject(latest).put("sha256", Yayinci.sha256(degisik.getBytes())).toString(), degisik},
      {new JSONObject(latest).put("sha256", Yayinci.sha256(new byte[1])).toString(), manifest},
      {new JSONObject(latest).put("version", 2).toString(), manifest},
    };
    for (String[] d : durumlar) {
      yaz(l, d[0].getBytes());
      yaz(m, d[1].getBytes());
      cihaz.baslat();
      gor("Güncelleme sunucusu doğrulanamadı.", "[Yeniden Dene] [Dosyaları Onar] [Ayarlar]");
      assertFalse(cihaz.oyunBasladi);
    }
    // Version 0 is older than the installed version 1 and is refused too.
    yayinla(0);
    cihaz.baslat();
    gor("Güncelleme sunucusu doğrulanamadı.");
    assertTrue(gunluk().contains("kurulu surumden (1) eski"));
  }

  @Test
  public void bozukParcaYenidenDenenirEksikParcaBildirilir() throws Exception {
    yaz(new File(oyun, "a.bin"), rastgele(PARCA));
    yayinla(1);
    // rastgele is seeded by its length, so this is a.bin's only piece, stored under the first two
    // hex digits of its sha256.
    String sha = Yayinci.sha256(rastgele(PARCA));
    File z = new File(cdn, "android/chunks/" + sha.substring(0, 2) + "/" + sha + ".zst");
    yaz(z, "bozuk".getBytes());
    ac(sunucu(0));
    gor("İndirilen dosya parçası doğrulanamadı (sha256).");
    // The garbage piece fails its check on all four attempts. Once removed it is reported missing,
    // and a.bin is never written.
    assertTrue(gunluk().contains("PARCA DOGRULANAMADI (deneme 4)"));
    z.delete();
    cihaz.dokun("Yeniden Dene");
    gor("Sunucuda bir güncelleme parçası eksik.");
    assertFalse(depo("a.bin").exists());
  }

  @Test
  public void silmeListesiOyuncuDosyalariniKorur() throws Exception {
    kurulu();
    // c.txt leaves the published set and is deleted on the device. ayar.cfg ends in .cfg, so it
    // counts as a player file and is kept.
    new File(oyun, "b/c.txt").delete();
    new File(oyun, "ayar.cfg").delete();
    yaz(new File(oyun, "a.bin"), rastgele(5));
    yayinla(2);
    cihaz.baslat();
    gor("Güncelleme tamamlandı (sürüm 2).");
    assertFalse(depo("b/c.txt").exists());
    assertTrue(depo("ayar.cfg").exists());
  }

  @Test
  public void gunlukBuyuyunceDevredilir() throws Exception {
    // A 600 KiB log is moved aside whole to gunluk.1.txt, and a new log begins.
    yaz(depo(".tm2/gunluk.txt"), new byte[600 << 10]);
    ac(null);
    gor("Güncelleme sunucusuna ulaşılamıyor.");
    assertEquals(600 << 10, depo(".tm2/gunluk.1.txt").length());
    assertTrue(gunluk().contains("CDN deneniyor: https://cdn.example/"));
  }
}
