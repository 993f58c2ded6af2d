/*
 * Stand-in for the Android device, which cannot be had here: Robolectric hosts the app. It sets the
 * device's conditions (the free space StatFs reports, a Wi-Fi or cellular network, the app's own
 * server setting), launches the launcher activity as Android does, keeps the main looper running in
 * step with real time, starts the activities the app starts, and prints the screen and each open
 * dialog whenever they change. Lines on standard input are acted on the main thread:
 *   TEXT            taps the visible button with that text, in the open dialog or on the screen
 *   yaz TEXT        types TEXT into the open dialog's text field
 *   geri            Back: finishes the current screen
 *   başlat          launches the app again on the same storage
 * The end of input ends the run once the screen has stayed the same for five seconds.
 *   ./start [--bos BYTES] [--hucresel] [--hiz BYTES_PER_SECOND] [--sunucu URL | --sunucusuz]
 *           [FOLDER VERSION]
 */
package com.dalsatra.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

public final class Cihaz {
  private static final String SUNUCU = "cihaz.sunucu", BOS = "cihaz.bos", HUCRESEL = "cihaz.hucresel";
  private final boolean yazdir;
  private ActivityController<? extends Activity> kontrol;
  /** The activity on screen, or null after the last one finished. */
  public Activity etkin;
  /** Set once the app has started another activity: the game. */
  public boolean oyunBasladi;
  private String sonEkran = "", sonPencere = "";

  /** sunucu: the app's server setting (null leaves it unset); bos: free bytes (-1: the real ones). */
  public Cihaz(String sunucu, long bos, boolean hucresel, boolean yazdir) {
    this.yazdir = yazdir;
    Context c = RuntimeEnvironment.getApplication();
    if (sunucu != null)
      c.getSharedPreferences("tm2", Context.MODE_PRIVATE).edit().putString("cdn", sunucu).commit();
    File d = c.getFilesDir();
    int bloklar = (int) Math.min(Integer.MAX_VALUE, (bos >= 0 ? bos : d.getUsableSpace()) / 4096);
    ShadowStatFs.registerStats(d, bloklar, bloklar, bloklar);
    ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
    NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
    shadowOf(nc).addTransportType(hucresel
        ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
  }

  /** Launches the app's launcher activity, finishing the one on screen first. */
  public void baslat() {
    oyunBasladi = false;
    if (etkin != null) {
      etkin.finish();
      adim();
    }
    Context c = RuntimeEnvironment.getApplication();
    ac(c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()));
  }

  private void ac(Intent i) {
    try {
      kontrol = Robolectric.buildActivity(
          Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    etkin = kontrol.get();
    yaz("açıldı: " + etkin.getClass().getSimpleName());
  }

  /** Lets 10 ms pass, in real time and on the main looper, then follows what the app did. */
  public void adim() {
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    if (etkin == null) return;
    String e = ekran(), p = pencereMetni();
    if (!e.equals(sonEkran)) yaz("ekran: " + (sonEkran = e));
    if (!p.equals(sonPencere) && !(sonPencere = p).isEmpty()) yaz("pencere: " + p);
    Intent i = shadowOf(etkin).getNextStartedActivity();
    if (etkin.isFinishing()) {
      kontrol.pause().stop().destroy();
      etkin = null;
      yaz("kapandı");
    }
    if (i != null) {
      oyunBasladi = true;
      ac(i);
    }
  }

  /** Steps until kosul holds or ms pass; whether it held. */
  public boolean bekle(BooleanSupplier kosul, long ms) {
    long son = System.currentTimeMillis() + ms;
    while (!kosul.getAsBoolean()) {
      if (System.currentTimeMillis() > son) return false;
      adim();
    }
    return true;
  }

  /** Steps until the screen or the open dialog shows metin. */
  public boolean bekle(String metin) {
    return bekle(() -> gorunen().contains(metin), 60000);
  }

  /** The screen's texts and the open dialog's. */
  private String gorunen() {
    return ekran() + pencereMetni();
  }

  /** The visible texts of the screen, buttons in brackets. */
  public String ekran() {
    StringBuilder sb = new StringBuilder();
    if (etkin != null) metinler(etkin.getWindow().getDecorView(), sb);
    return sb.toString();
  }

  private static Dialog pencere() {
    Dialog d = ShadowDialog.getLatestDialog();
    return d != null && d.isShowing() ? d : null;
  }

  private static String pencereMetni() {
    StringBuilder sb = new StringBuilder();
    Dialog d = pencere();
    if (d != null) metinler(d.getWindow().getDecorView(), sb);
    return sb.toString();
  }

  private static void metinler(View v, StringBuilder sb) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof Button) {
      sb.append(" [").append(((Button) v).getText()).append("]");
    } else if (v instanceof TextView) {
      CharSequence t = ((TextView) v).getText();
      if (t.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(t.toString().replace('\n', ' '));
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) metinler(((ViewGroup) v).getChildAt(i), sb);
    }
  }

  private static <T extends View> T bul(View v, Class<T> tur, String metin) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (tur.isInstance(v) && (metin == null || metin.equals(((TextView) v).getText().toString())))
      return tur.cast(v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T t = bul(((ViewGroup) v).getChildAt(i), tur, metin);
        if (t != null) return t;
      }
    return null;
  }

  /** The open dialog's views, or else the screen's. */
  private View kok() {
    Dialog d = pencere();
    return d != null ? d.getWindow().getDecorView() : etkin == null ? null : etkin.getWindow().getDecorView();
  }

  /** Taps the button with that text once it shows, in the open dialog or else on the screen. */
  public boolean dokun(String metin) {
    boolean ok = bekle(() -> {
      View k = kok();
      Button b = k == null ? null : bul(k, Button.class, metin);
      if (b != null) b.performClick();
      return b != null;
    }, 30000);
    yaz(ok ? "dokunuldu: " + metin : "düğme yok: " + metin);
    if (ok) adim();
    return ok;
  }

  /** Types metin into the open dialog's text field. */
  public void gir(String metin) {
    EditText e = pencere() == null ? null : bul(kok(), EditText.class, null);
    if (e != null) e.setText(metin);
    else yaz("metin alanı yok");
  }

  /** Back: finishes the screen. */
  public void geri() {
    if (etkin != null) etkin.finish();
  }

  private void yaz(String s) {
    if (yazdir) System.out.println(s);
  }

  /** Acts on the lines of girdi until it ends and the screen then stays the same for 5 s. */
  void calis(java.io.InputStream girdi) throws InterruptedException {
    LinkedBlockingQueue<String> satirlar = new LinkedBlockingQueue<>();
    Thread okuyucu = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(girdi, StandardCharsets.UTF_8))) {
        for (String s; (s = r.readLine()) != null; ) satirlar.put(s);
      } catch (Exception ignored) {
      }
      satirlar.add("\0");
    });
    okuyucu.setDaemon(true);
    okuyucu.start();
    for (String s; !"\0".equals(s = satirlar.poll()); ) {
      if (s == null) adim();
      else if (s.equals("geri")) geri();
      else if (s.equals("başlat")) baslat();
      else if (s.startsWith("yaz ")) gir(s.substring(4));
      else if (!s.trim().isEmpty()) dokun(s.trim());
    }
    long[] degisti = {System.currentTimeMillis()};
    String[] son = {""};
    bekle(() -> {
      String e = gorunen();
      if (!e.equals(son[0])) {
        son[0] = e;
        degisti[0] = System.currentTimeMillis();
      }
      return System.currentTimeMillis() - degisti[0] > 5000;
    }, Long.MAX_VALUE / 2);
  }

  /** The run that the start command hosts under Robolectric. */
  @RunWith(RobolectricTestRunner.class)
  public static final class Oturum {
    @Test
    public void calis() throws Exception {
      Cihaz c = new Cihaz(System.getProperty(SUNUCU), Long.getLong(BOS, -1), Boolean.getBoolean(HUCRESEL), true);
      System.out.println("depolama: " + RuntimeEnvironment.getApplication().getFilesDir());
      c.baslat();
      c.calis(System.in);
    }
  }

  public static void main(String[] a) throws Exception {
    String sunucu = "";
    long hiz = 512 << 10;
    int i = 0;
    for (; i < a.length && a[i].startsWith("--"); i++) {
      if (a[i].equals("--bos")) System.setProperty(BOS, a[++i]);
      else if (a[i].equals("--hucresel")) System.setProperty(HUCRESEL, "true");
      else if (a[i].equals("--hiz")) hiz = Long.parseLong(a[++i]);
      else if (a[i].equals("--sunucu")) sunucu = a[++i];
      else if (a[i].equals("--sunucusuz")) sunucu = null;
    }
    File cdn = new File("target/cdn");
    if (i + 1 < a.length) {
      Yayinci.yayinla(new File(a[i]), Long.parseLong(a[i + 1]), cdn, Yayinci.PARCA);
      System.out.println("yayınlandı: " + a[i] + " sürüm " + a[i + 1]);
    }
    String yerel = "http://127.0.0.1:" + CdnSunucu.baslat(cdn, 0, hiz).getAddress().getPort() + "/";
    System.out.println("sunucu: " + yerel);
    if (sunucu != null) System.setProperty(SUNUCU, sunucu.isEmpty() ? yerel : sunucu);
    System.out.println("ayar: " + (sunucu != null ? System.getProperty(SUNUCU) : "(yok)"));
    Result r = new JUnitCore().run(Oturum.class);
    r.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }
}
