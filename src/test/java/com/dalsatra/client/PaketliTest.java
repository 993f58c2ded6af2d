/*
 * Runs on target/paketli.apk and checks that packed data is extracted on the first start, with a
 * marker beginning 7-, and not extracted again, so a later edit to veri.txt survives.
 */
package com.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Ortam.VarlikKosucu.class)
public class PaketliTest extends Ortam {
  @Test
  public void paketliVeriBirKezCikartilirVeOyunBaslar() throws Exception {
    ac(null);
    oyunBaslar();
    assertEquals("index\n", oku(depo("pack/Index")));
    assertEquals("veri\n", oku(depo("veri.txt")));
    assertEquals("7-", oku(depo(".gamedata_version")).substring(0, 2));
    yaz(depo("veri.txt"), "oyuncu".getBytes());
    cihaz.baslat();
    oyunBaslar();
    assertEquals("oyuncu", oku(depo("veri.txt")));
  }

  @Test
  public void cikartmaHatasiGosterilir() {
    // A directory at the marker's path must make extraction fail.
    depo(".gamedata_version").mkdirs();
    ac(null);
    gor("HATA: Oyun dosyaları yüklenemedi!");
    assertFalse(cihaz.oyunBasladi);
  }
}
