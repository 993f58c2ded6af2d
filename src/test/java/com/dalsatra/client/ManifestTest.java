/*
 * Checks that coz accepts a well-formed manifest and marks Ayar.CFG as a player file. It must
 * throw JSONException for an upper-case sha, a 63-digit sha, a piece without zsize and a file
 * without chunks.
 */
package com.dalsatra.client;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.junit.Test;

public class ManifestTest {
  /**
   * 64 lower-case hex digits, which gecerliSha accepts.
   */
  static final String SHA = "0123456789abcdef".repeat(4);

  static byte[] manifest(String dosya) {
    return ("{'version':1,'files':[" + dosya + "],'delete':[]}").getBytes();
  }

  static String dosya(String sha, String parca) {
    return "{'path':'Ayar.CFG','size':1,'sha256':'" + sha + "','chunks':[" + parca + "]}";
  }

  @Test
  public void gecersizGirdiReddedilir() throws Exception {
    String parca = "{'sha256':'" + SHA + "','size':1,'zsize':9,'offset':0}";
    assertTrue(Manifest.coz(manifest(dosya(SHA, parca))).dosyalar.get(0).kullanici);
    for (String kotu : new String[] {
        dosya(SHA.toUpperCase(), parca), dosya(SHA.substring(1), parca),
        dosya(SHA, parca.replace("'zsize':9,", "")), "{'path':'a','size':1,'sha256':'" + SHA + "'}"})
      assertThrows(JSONException.class, () -> Manifest.coz(manifest(kotu)));
  }
}
