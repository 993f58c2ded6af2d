/*
 * Stand-in for the game activity, which is not rebuilt here: SplashActivity starts it once the
 * game files are ready, and it only shows that the game would now run.
 */
package com.dalsatra.client;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Metin2Activity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView t = new TextView(this);
    t.setText("Oyun çalışıyor (yer tutucu)");
    setContentView(t);
  }
}
