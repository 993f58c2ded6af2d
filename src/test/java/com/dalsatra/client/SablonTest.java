/*
 * Runs on target/sablon.apk. Even with the server unreachable, missing template files are copied
 * and an existing ayar.cfg keeps its content.
 */
package com.dalsatra.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Ortam.VarlikKosucu.class)
public class SablonTest extends Ortam {
  @Test
  public void eksikSablonlarKopyalanirVarolanDosyayaDokunulmaz() throws Exception {
    yaz(depo("ayar.cfg"), "ses=1".getBytes());
    ac(null);
    gor("Güncelleme sunucusuna ulaşılamıyor.");
    assertEquals("ses=1", oku(depo("ayar.cfg")));
    assertEquals("kip=1\n", oku(depo("yeni/kip.txt")));
  }
}
