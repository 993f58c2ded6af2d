/*
 * Prepares the game's data files, then starts the game activity. onCreate chooses one of two paths
 * by looking for an Index entry in the bundled pack folder: a one-time copy of the bundled assets,
 * or an updater run against a list of server roots. In the updater path, calistir starts one
 * worker thread running akis, which publishes its Guncelleyici in mG and then updates, falls back
 * to the installed version, waits for Wi-Fi or shows an error. A 300 ms UI runnable polls that
 * Guncelleyici for progress, and worker code changes the UI only through mUi posts. Every
 * successful path ends in oyunuBaslat, which the mBasladi flag limits to starting the game once.
 */
package com.dalsatra.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Oyun açılışı ve güncelleyici.
 *
 * Önce oyuna gömülü veri paketi (assets/gamedata/pack) kontrol edilir; varsa
 * eski tek seferlik çıkarma akışı çalışır. Yoksa CDN kökleri (kullanıcının
 * ayarladığı öncelikli) üzerinden güncelleme yapılır.
 *
 * İndirme arka plan thread'inde; durum + ilerleme UI thread'e her 300 ms'de
 * bir iletilir. Hatalar ekrana yazılır ve etkileşimli butonlar (Yeniden Dene /
 * Onar / Ayarlar / İndir) ile sunulur.
 */
public class SplashActivity extends Activity {

  private static final String   TAG          = "metin2_splash";
  private static final String   ASSET_ROOT   = "gamedata";
  /**
   * runExtraction joins this with the package's lastUpdateTime to form the stamp. Changing it
   * therefore forces a fresh extraction on the next launch.
   */
  private static final String   DATA_VERSION = "7";
  /**
   * Only runExtraction writes this stamp, so eskiKalintilariTemizle treats its presence as files
   * left by the bundled-extraction path.
   */
  private static final String   VERSION_FILE = ".gamedata_version";
  /**
   * Countdown used only when nothing was downloaded and no repair was requested; every other
   * success waits 1000 ms.
   */
  private static final int      BASLATMA_GECIKMESI_MS = 1500;
  // 20 MB üzerindeki indirmeler mobil veride onay ister.
  private static final long     MOBIL_VERI_ESIGI = 20971520L;

  // Marka paleti.
  private static final int RENK_ARKA_UST  = 0xFF1A130C;
  private static final int RENK_ARKA_ALT  = 0xFF050403;
  private static final int RENK_ALTIN     = 0xFFD4AF37;
  private static final int RENK_ALTIN_KOYU= 0xFF8C6D1F;
  private static final int RENK_METIN     = 0xFFEDE3C8;
  private static final int RENK_SOLUK     = 0xFF9C9179;
  private static final int RENK_HATA      = 0xFFE07A5F;

  /** Gömülü CDN kökleri, ';' ile ayrılmış. */
  private static final String GOMULU_KOKLER =
      "https://cdn.example/";

  /**
   * Set by the worker at the start of akis and read on the UI thread by the progress tick,
   * onDestroy and the repair dialog, hence volatile.
   */
  private volatile Guncelleyici mG;
  /**
   * calistir refuses to start a second worker while this one is alive.
   */
  private volatile Thread       mIsci;
  private final Handler         mUi = new Handler(Looper.getMainLooper());
  /**
   * Once true, calistir, the progress tick and oyunuBaslat all return early, and onDestroy stops
   * cancelling the updater.
   */
  private volatile boolean      mBasladi;

  // İlerleme gösterimi için hız ölçümü.
  private long   mSonOlcumZaman, mSonOlcumBayt;
  /**
   * Smoothed download speed in bytes per second; zero means no sample yet.
   */
  private double mHiz;

  private TextView    mBaslik, mDurum, mDetay;
  private ProgressBar mCubuk, mDonen;
  private Button      mTekrar, mOnar, mAyarlar, mDevam;
  /**
   * Pending delayed launch. calistir and onarSor remove it so the game does not start behind a
   * retry or a dialog.
   */
  private Runnable    mBaslatma;
  private TextView    mStatus;
  /**
   * Written by a dialog button on the UI thread and read by the worker after the latch opens.
   */
  private volatile boolean mOnayCevabi = false;
  // Verilen mobil veri onayı bu ekranda ikinci kez sorulmaz.
  private volatile boolean mobilOnayVerildi = false;

  /**
   * Splits on ';', drops blank entries and normalises each entry with kokDuzelt, so "a;;b" yields
   * two roots.
   */
  private static List<String> gomuluKokler() {
    List<String> liste = new ArrayList<>();
    for (String k : GOMULU_KOKLER.split(";")) {
      if (!k.trim().isEmpty()) liste.add(kokDuzelt(k.trim()));
    }
    return liste;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the screen on so a long download is not paused by the display sleeping.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Derleme zamanı gömülü açılış verisi varsa eski akış: tek seferlik
    // çıkarma, sonra oyun. Yoksa CDN güncelleyici açılır.
    if (paketliVeriVar()) {
      eskiEkran();
      // Asset copying is blocking I/O, so it runs off the UI thread. This path never creates a
      // Guncelleyici, so onDestroy has nothing to cancel here.
      new Thread(this::runExtraction, "GameDataExtractor").start();
    } else {
      ekranKur();
      // A normal update rather than a full repair.
      calistir(false);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Copies the volatile field once so the null check and the cancel act on the same instance.
    Guncelleyici g = mG;
    // Cancels the updater only when the screen closes before the game starts. The finish() after a
    // launch also ends here and must not cancel.
    if (g != null && !mBasladi) g.iptal.set(true);
    // Drops pending progress ticks and any delayed launch so they never touch a destroyed
    // activity.
    mUi.removeCallbacksAndMessages(null);
  }

  /** Derleme zamanı gömülü açılış veri paketi var mı (assets/gamedata/pack/Index)? */
  private boolean paketliVeriVar() {
    try {
      String[] liste = getAssets().list(ASSET_ROOT + "/pack");
      // Only an entry named exactly "Index" counts. An IOException counts as no bundled data and
      // sends startup to the updater.
      return liste != null && Arrays.asList(liste).contains("Index");
    } catch (IOException e) {
      return false;
    }
  }

  // --- Arayüz ----------------------------------------------------------------

  private int dp(float v) {
    // Converts dp to pixels, truncating toward zero; dp(1.5f) on a density of 2 gives 3.
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
  }

  private Button dugme(String metin, boolean birincil) {
    Button b = new Button(this);
    b.setText(metin);
    b.setAllCaps(false);
    b.setTextSize(15);
    // Primary buttons use dark text on the gold gradient; secondary ones use gold text on a
    // translucent fill.
    b.setTextColor(birincil ? RENK_ARKA_UST : RENK_ALTIN);
    b.setTypeface(Typeface.SERIF, Typeface.BOLD);

    GradientDrawable cerceve = new GradientDrawable();
    cerceve.setCornerRadius(dp(6));
    if (birincil) {
      cerceve.setColors(new int[] { 0xFFE8C766, RENK_ALTIN_KOYU });
      cerceve.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
    } else {
      cerceve.setColor(0x66000000);
    }
    cerceve.setStroke(dp(1.5f), RENK_ALTIN);
    b.setBackground(cerceve);

    b.setPadding(dp(18), dp(6), dp(18), dp(6));
    // Both setMinHeight and setMinimumHeight are set so the 40dp floor holds in each measuring
    // path.
    b.setMinHeight(dp(40));
    b.setMinimumHeight(dp(40));
    return b;
  }

  private void ekranKur() {
    LinearLayout kok = new LinearLayout(this);
    kok.setOrientation(LinearLayout.VERTICAL);
    kok.setGravity(Gravity.CENTER);
    GradientDrawable arka = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { RENK_ARKA_UST, RENK_ARKA_ALT });
    kok.setBackground(arka);
    kok.setPadding(dp(32), dp(16), dp(32), dp(16));

    // Ortadaki kart.
    LinearLayout kutu = new LinearLayout(this);
    kutu.setOrientation(LinearLayout.VERTICAL);
    kutu.setGravity(Gravity.CENTER_HORIZONTAL);
    GradientDrawable kc = new GradientDrawable();
    kc.setColor(0xB0000000);
    kc.setCornerRadius(dp(10));
    kc.setStroke(dp(1), RENK_ALTIN_KOYU);
    kutu.setBackground(kc);
    kutu.setPadding(dp(28), dp(18), dp(28), dp(18));

    mBaslik = new TextView(this);
    mBaslik.setText("TheMetin2");
    mBaslik.setTextColor(RENK_ALTIN);
    mBaslik.setTextSize(34);
    mBaslik.setTypeface(Typeface.SERIF, Typeface.BOLD);
    mBaslik.setLetterSpacing(0.08f);
    mBaslik.setShadowLayer(dp(6), 0, 0, 0xAA000000);
    mBaslik.setGravity(Gravity.CENTER);
    kutu.addView(mBaslik);

    TextView alt = new TextView(this);
    alt.setText("Oyun dosyaları");
    alt.setTextColor(RENK_SOLUK);
    alt.setTextSize(13);
    alt.setGravity(Gravity.CENTER);
    kutu.addView(alt);

    mDurum = new TextView(this);
    mDurum.setTextColor(RENK_METIN);
    mDurum.setTextSize(16);
    mDurum.setGravity(Gravity.CENTER);
    mDurum.setMaxLines(4);
    LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dl.topMargin = dp(14);
    kutu.addView(mDurum, dl);

    // İlerleme satırı: döner + çubuk.
    LinearLayout satir = new LinearLayout(this);
    satir.setOrientation(LinearLayout.HORIZONTAL);
    satir.setGravity(Gravity.CENTER_VERTICAL);

    mDonen = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
    mDonen.setIndeterminateTintList(
        android.content.res.ColorStateList.valueOf(RENK_ALTIN));
    satir.addView(mDonen, new LinearLayout.LayoutParams(dp(22), dp(22)));

    mCubuk = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    // A scale of 1000 gives tenths of a percent; the progress tick and hazir both write on this
    // scale.
    mCubuk.setMax(1000);
    mCubuk.setProgressTintList(android.content.res.ColorStateList.valueOf(RENK_ALTIN));
    mCubuk.setProgressBackgroundTintList(
        android.content.res.ColorStateList.valueOf(0xFF3A3020));
    mCubuk.setIndeterminateTintList(
        android.content.res.ColorStateList.valueOf(RENK_ALTIN));
    // Zero width with weight 1 lets the bar take whatever the 520dp row leaves after the spinner.
    LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, dp(14), 1f);
    cl.leftMargin = dp(10);
    satir.addView(mCubuk, cl);
    LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(dp(520),
        ViewGroup.LayoutParams.WRAP_CONTENT);
    sl.topMargin = dp(12);
    kutu.addView(satir, sl);

    mDetay = new TextView(this);
    mDetay.setTextColor(RENK_SOLUK);
    mDetay.setTextSize(13);
    mDetay.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams del = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    del.topMargin = dp(6);
    kutu.addView(mDetay, del);

    // Etkileşimli butonlar (gizlenip gösterilir).
    LinearLayout dugmeler = new LinearLayout(this);
    dugmeler.setOrientation(LinearLayout.HORIZONTAL);
    dugmeler.setGravity(Gravity.CENTER);
    // Stays hidden until akis pauses for Wi-Fi; its click listener is attached at that point.
    mDevam  = dugme("İndir", true);
    mTekrar = dugme("Yeniden Dene", true);
    mOnar   = dugme("Dosyaları Onar", false);
    mAyarlar= dugme("Ayarlar", false);
    Button[] dugmelerDizi = { mDevam, mTekrar, mOnar, mAyarlar };
    for (Button b : dugmelerDizi) {
      LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      bl.leftMargin = bl.rightMargin = dp(6);
      dugmeler.addView(b, bl);
    }
    LinearLayout.LayoutParams dgl = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dgl.topMargin = dp(14);
    kutu.addView(dugmeler, dgl);

    kok.addView(kutu, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    setContentView(kok);

    mTekrar.setOnClickListener(v -> calistir(false));
    mOnar.setOnClickListener(v -> onarSor());
    mAyarlar.setOnClickListener(v -> ayarlar());
    // mDevam is hidden separately because dugmeleriAyarla hides it only when retry or repair is
    // shown.
    dugmeleriAyarla(false, false, false, false);
    mDevam.setVisibility(View.GONE);
  }

  /** Hangi butonlar ne zaman görünür (UI thread bağımsız, kendi post eder). */
  private void dugmeleriAyarla(boolean tekrar, boolean onar, boolean ayarlar, boolean donen) {
    // Posting lets the worker thread call this. Posts run in order, so a later post can override
    // what this one sets.
    mUi.post(() -> {
      mTekrar.setVisibility(tekrar ? View.VISIBLE : View.GONE);
      mOnar.setVisibility(onar ? View.VISIBLE : View.GONE);
      mAyarlar.setVisibility(ayarlar ? View.VISIBLE : View.GONE);
      // INVISIBLE rather than GONE keeps the spinner's space so the bar does not jump sideways.
      mDonen.setVisibility(donen ? View.VISIBLE : View.INVISIBLE);
      if (tekrar || onar) mDevam.setVisibility(View.GONE);
    });
  }

  private void yaz(String durum, boolean hata) {
    mUi.post(() -> {
      // Every call ends a run, so the progress tick stops and no longer overwrites this text.
      mUi.removeCallbacks(mIlerleme);
      mDurum.setText(durum);
      mDurum.setTextColor(hata ? RENK_HATA : RENK_METIN);
    });
  }

  private void detay(String s) { mUi.post(() -> mDetay.setText(s)); }

  /**
   * Negative values clamp to zero. For example, 45 gives "45 sn", 125 gives "2 dk 5 sn", and 3725
   * gives "1 sa 2 dk", dropping the seconds.
   */
  private static String sureMetni(long sn) {
    if (sn < 0) sn = 0;
    if (sn < 60) return sn + " sn";
    if (sn < 3600) return (sn / 60) + " dk " + (sn % 60) + " sn";
    return (sn / 3600) + " sa " + ((sn % 3600) / 60) + " dk";
  }

  // --- Güncelleme akışı ------------------------------------------------------

  /** Arka plan iş parçacığını başlatır; tam=true ise Onar (her şey doğrulanır). */
  private synchronized void calistir(boolean tam) {
    // Does nothing once the game has started or while a worker is running, so repeated taps cannot
    // start parallel updates.
    if (mBasladi) return;
    Thread eski = mIsci;
    if (eski != null && eski.isAlive()) return;
    if (mBaslatma != null) { mUi.removeCallbacks(mBaslatma); mBaslatma = null; }
    // A zero sample time makes the first tick after a restart only record a baseline instead of
    // measuring against an old run.
    mHiz = 0; mSonOlcumZaman = 0;
    mUi.post(() -> { mCubuk.setIndeterminate(true); mDetay.setText(""); });
    dugmeleriAyarla(false, false, false, true);
    mIsci = new Thread(() -> akis(tam), "TM2Guncelleme");
    mIsci.start();
    // Removing the tick before posting it keeps at most one tick chain running.
    mUi.removeCallbacks(mIlerleme);
    mUi.postDelayed(mIlerleme, 300);
  }

  private void akis(boolean tamIstendi) {
    // Runs on the worker thread. mG is set before any work so the progress tick and onDestroy can
    // reach this instance.
    Guncelleyici g = new Guncelleyici(getFilesDir());
    mG = g;
    // reddedilen.txt: oyun bir paketi reddettiyse bulunur; o zaman tam onarım yapılır.
    File reddedilen = new File(g.tm2, "reddedilen.txt");
    try {
      // The presence of this file alone forces a full check, even for a normal run.
      boolean tam = tamIstendi || reddedilen.exists();
      if (reddedilen.exists()) {
        g.gunluk("oyun bir paketi reddetti, tam onarim: "
            + Guncelleyici.oku(reddedilen).length + " bayt liste");
      }
      // Cleanup runs before the template copy, so any path it deletes that the assets also contain
      // is written back. Both steps run before the network is touched.
      eskiKalintilariTemizle(g);
      apkSablonlariniKopyala(g);

      Guncelleyici.Sunucu s;
      try {
        // Roots are tried in the order kokler gives: the user's setting first, then the embedded
        // ones.
        s = g.sunucuyuOku(kokler());
      } catch (Guncelleyici.Hata h) {
        // Ağ hatasında, tam onarım istenmediyse ve kurulu dosyalar eksiksizse
        // kurulu sürümle açılır.
        Guncelleyici.Sunucu yerel = (h.tur == Guncelleyici.Hata.SUNUCU_YOK && !tam)
            ? g.yerelSunucu() : null;
        // The installed version is used only if checking its manifest finds nothing missing;
        // otherwise the original error is rethrown below.
        if (yerel != null
            && g.kontrol(yerel.m, false, gelistirici(g)).gerekenler.isEmpty()) {
          g.gunluk("CDN'e ulasilamadi, kurulu surum " + yerel.m.surum + " ile baslatiliyor");
          hazir(g, "Güncelleme sunucusuna ulaşılamadı.\n"
              + "Kurulu sürümle başlatılıyor...", 3000);
          return;
        }
        throw h;
      }
      Guncelleyici.Kontrol k = g.kontrol(s.m, tam, gelistirici(g));
      if (!k.gerekenler.isEmpty()) {
        // Büyük indirmeyi mobil veride sormadan başlatma.
        if (k.tahminiIndirme > MOBIL_VERI_ESIGI && mobilVeri()
            && !mobilVeriOnayi(k.tahminiIndirme)) {
          yaz("İndirme Wi-Fi bağlantısını bekliyor.\n"
              + Guncelleyici.boyutMetni(k.tahminiIndirme) + " indirilecek.", false);
          detay("");
          // Retry runs a normal update and will ask again unless consent was given earlier.
          dugmeleriAyarla(true, false, true, false);
          // This post runs after the one from dugmeleriAyarla, which hides mDevam, so the show
          // here wins. Clicking sets mobilOnayVerildi, so mobilVeri returns false on the rerun and
          // the question is skipped; tamIstendi keeps the original request.
          mUi.post(() -> { mDevam.setVisibility(View.VISIBLE);
                           mDevam.setOnClickListener(v -> {
                             mDevam.setVisibility(View.GONE);
                             mobilOnayVerildi = true;
                             calistir(tamIstendi);
                           }); });
          // The worker ends here, which lets calistir start a new one from the button.
          return;
        }
        g.guncelle(s, k.gerekenler);
      }
      // tamamla runs even when nothing was downloaded.
      g.tamamla(s);
      // Deleted only after success, so a failed forced repair is forced again on the next run.
      reddedilen.delete();

      String mesaj;
      // Up to date on a normal run gives the version message with the 1500 ms delay; a repair that
      // fixed 3 files gives "3 dosya onarıldı." with 1000 ms.
      if (k.gerekenler.isEmpty()) {
        mesaj = tam ? "Bütün dosyalar doğrulandı."
                    : "Oyun dosyaları güncel (sürüm " + s.m.surum + ").";
      } else {
        mesaj = (tam ? k.gerekenler.size() + " dosya onarıldı."
                     : "Güncelleme tamamlandı (sürüm " + s.m.surum + ").");
      }
      hazir(g, mesaj + "\nOyun başlatılıyor...",
          k.gerekenler.isEmpty() && !tam ? BASLATMA_GECIKMESI_MS : 1000);
    } catch (Guncelleyici.Hata h) {
      // A cancel ends the worker quietly, with no message and no buttons.
      if (h.tur == Guncelleyici.Hata.IPTAL) return;
      Log.e(TAG, "guncelleme hatasi", h);
      g.gunluk("HATA (" + h.tur + "): " + h.getMessage()
          + (h.getCause() != null ? " / " + h.getCause() : ""));
      // Ağ hatası
      String ek = h.tur == Guncelleyici.Hata.SUNUCU_YOK
          ? "\nİnternet bağlantınızı kontrol edip yeniden deneyin." : "";
      yaz(h.getMessage() + ek, true);
      detay("İndirilen parçalar saklandı; yeniden denediğinizde kalan kısım iner.");
      // Ağ hatasında onarım önerilmez.
      dugmeleriAyarla(true, h.tur != Guncelleyici.Hata.SUNUCU_YOK, true, false);
    } catch (Exception e) {
      Log.e(TAG, "beklenmeyen hata", e);
      g.gunluk("BEKLENMEYEN HATA: " + e);
      yaz("Beklenmeyen bir hata oluştu: " + e.getMessage(), true);
      // Unexpected failures offer all three actions.
      dugmeleriAyarla(true, true, true, false);
    }
  }

  private boolean gelistirici(Guncelleyici g) {
    // The existence of a file named "gelistirici" in g.tm2 sets the flag that akis passes to
    // kontrol.
    return new File(g.tm2, "gelistirici").exists();
  }

  /** Oyunu {@code gecikmeMs} sonra otomatik başlatır. */
  private void hazir(Guncelleyici g, String mesaj, int gecikmeMs) {
    // Callable from the worker, since every UI change goes through posts.
    yaz(mesaj, false);
    mUi.post(() -> { mCubuk.setIndeterminate(false); mCubuk.setProgress(1000); mDetay.setText(""); });
    // Repair stays visible during the countdown; tapping it opens onarSor, which cancels the
    // pending launch.
    dugmeleriAyarla(false, true, false, false);
    // mBaslatma is assigned on the UI thread, where calistir and onarSor read it to remove the
    // launch.
    mUi.post(() -> { mBaslatma = this::oyunuBaslat;
              mUi.postDelayed(mBaslatma, gecikmeMs); });
  }

  // --- İlerleme (UI thread, 300 ms'de bir) -----------------------------------

  private final Runnable mIlerleme = new Runnable() {
    // Returns without rescheduling when there is no updater yet or the game has started, which
    // ends the chain.
    @Override public void run() {
      Guncelleyici g = mG;
      if (g == null || mBasladi) return;
      long islenen = g.islenen.get();
      long toplam = g.toplam.get();
      String metin = g.durumMetni;
      if (metin != null && !metin.isEmpty()) {
        mDurum.setText(metin);
        mDurum.setTextColor(RENK_METIN);
      }
      if (toplam > 0) {
        mCubuk.setIndeterminate(false);
        // islenen 250 of toplam 1000 gives 250, which shows 25.0 %. The result is clamped to
        // 0..1000.
        mCubuk.setProgress((int) Math.max(0, Math.min(1000, islenen * 1000 / toplam)));
      }
      long simdi = System.currentTimeMillis();
      if (g.indirmeAsamasi && toplam > 0) {
        if (mSonOlcumZaman > 0 && simdi > mSonOlcumZaman) {
          double anlik = (islenen - mSonOlcumBayt) * 1000.0 / (simdi - mSonOlcumZaman);
          // Exponential smoothing: a previous 1000 B/s and a new sample of 2000 B/s give 1000*0.8
          // + 2000*0.2 = 1200.
          mHiz = mHiz <= 0 ? anlik : mHiz * 0.8 + anlik * 0.2;
        }
        mSonOlcumZaman = simdi; mSonOlcumBayt = islenen;
        StringBuilder sb = new StringBuilder();
        // "%%%d" prints a literal percent sign before the number, so 25 shows as "%25".
        sb.append(String.format(new Locale("tr"), "%%%d   ·   %s / %s",
            (int) (islenen * 100 / toplam),
            Guncelleyici.boyutMetni(Math.max(0, islenen)),
            Guncelleyici.boyutMetni(toplam)));
        // Speed and time left appear only above 1 KB/s, which avoids huge estimates and division
        // by a near-zero speed.
        if (mHiz > 1024) {
          sb.append("   ·   ").append(Guncelleyici.boyutMetni((long) mHiz)).append("/sn");
          // For example, 100 MB left at 1 MB/s gives 100 s, shown as "1 dk 40 sn".
          long kalan = (long) ((toplam - islenen) / mHiz);
          sb.append("   ·   kalan ").append(sureMetni(kalan));
        }
        mDetay.setText(sb.toString());
      } else if (toplam > 0) {
        // Clears the baseline so the next download phase does not measure against a stale sample.
        mSonOlcumZaman = 0;
        mDetay.setText(String.format(new Locale("tr"), "%%%d",
            (int) (islenen * 100 / toplam)));
      }
      mUi.postDelayed(this, 300);
    }
  };

  // --- Etkileşimler ----------------------------------------------------------

  private void onarSor() {
    // Cancels the countdown first so the game does not start while the dialog is open.
    if (mBaslatma != null) { mUi.removeCallbacks(mBaslatma); mBaslatma = null; }
    new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        .setTitle("Dosyaları Onar")
        .setMessage("Bütün oyun dosyaları baştan doğrulanacak; bozuk ya da eksik "
            + "olanlar yeniden indirilecek. Bu işlem birkaç dakika sürebilir.")
        .setPositiveButton("Onar", (d, w) -> calistir(true))
        .setNegativeButton("Vazgeç", (d, w) -> {
          Guncelleyici g = mG;
          // Declining starts the game only if the updater reports an installed version (surum >=
          // 0) and no worker is running; otherwise the screen stays.
          if (g != null && g.durum.surum >= 0
              && (mIsci == null || !mIsci.isAlive())) oyunuBaslat();
        })
        .setCancelable(false)
        .show();
  }

  private void ayarlar() {
    SharedPreferences sp = getSharedPreferences("tm2", MODE_PRIVATE);
    EditText girdi = new EditText(this);
    girdi.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    girdi.setText(sp.getString("cdn", ""));
    // The hint shows the first embedded root.
    girdi.setHint(gomuluKokler().isEmpty() ? "http://..." : gomuluKokler().get(0));
    girdi.setSingleLine(true);
    LinearLayout kutu = new LinearLayout(this);
    kutu.setPadding(dp(20), dp(8), dp(20), 0);
    kutu.addView(girdi, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        .setTitle("Güncelleme sunucusu")
        .setMessage("Boş bırakılırsa gömülü adres kullanılır:\n"
            + TextUtils.join("\n", gomuluKokler()))
        .setView(kutu)
        .setPositiveButton("Kaydet", (d, w) -> {
          // Saves the value trimmed; an empty value makes kokler use only the embedded roots. The
          // rerun is ignored if a worker is still alive.
          sp.edit().putString("cdn", girdi.getText().toString().trim()).apply();
          calistir(false);
        })
        .setNegativeButton("Vazgeç", null)
        .show();
  }

  /** Denenecek sunucu kökleri: kullanıcının cihaz ayarı önce, sonra gömülüler. */
  private List<String> kokler() {
    List<String> liste = new ArrayList<>();
    String ayar = getSharedPreferences("tm2", MODE_PRIVATE).getString("cdn", "");
    if (ayar != null && !ayar.trim().isEmpty()) liste.add(kokDuzelt(ayar.trim()));
    // Skips duplicates so a root the user also entered is not tried twice.
    for (String k : gomuluKokler()) if (!liste.contains(k)) liste.add(k);
    return liste;
  }

  private static String kokDuzelt(String s) {
    if (!(s.startsWith("http://") || s.startsWith("https://"))) s = "http://" + s;
    return s.endsWith("/") ? s : s + "/";
  }

  /** Aktif ağ mobil veri ya da sayaçlı mı? Ağ okunamazsa false. */
  private boolean mobilVeri() {
    // After consent on this screen, the network is treated as not mobile so the question is never
    // repeated.
    if (mobilOnayVerildi) return false;
    try {
      android.net.ConnectivityManager cm =
          (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      android.net.Network n = cm.getActiveNetwork();
      android.net.NetworkCapabilities c = n != null ? cm.getNetworkCapabilities(n) : null;
      if (c == null) return false;
      // Wi-Fi and Ethernet never count. Cellular or metered networks do. No network or an
      // exception gives false, so the download proceeds without asking.
      if (c.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) return false;
      if (c.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) return false;
      return c.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
          || cm.isActiveNetworkMetered();
    } catch (Exception e) {
      return false;
    }
  }

  /** Büyük mobil indirme onayı; arka plan thread'inden çağrılır, yanıtı bekler. */
  private boolean mobilVeriOnayi(long bayt) {
    java.util.concurrent.CountDownLatch kilit = new java.util.concurrent.CountDownLatch(1);
    // Cleared before the dialog so a leftover true from an earlier answer cannot slip through.
    mOnayCevabi = false;
    mUi.post(() -> new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        .setTitle("Mobil veri")
        .setMessage("Wi-Fi'ye bağlı değilsiniz. Oyun dosyaları için yaklaşık "
            + Guncelleyici.boyutMetni(bayt) + " indirilecek; bu mobil veri paketinizden "
            + "düşebilir.\n\nŞimdi indirilsin mi?")
        .setPositiveButton("İndir", (d, w) -> { mOnayCevabi = true; mobilOnayVerildi = true; kilit.countDown(); })
        .setNegativeButton("Wi-Fi'yi bekle", (d, w) -> kilit.countDown())
        .setCancelable(false)
        .show());
    // The dialog cannot be cancelled, so one of its two buttons opens the latch. An interrupt is
    // swallowed and the current answer, false unless set, is returned.
    try { kilit.await(); } catch (InterruptedException ignored) { }
    return mOnayCevabi;
  }

  /** APK'daki gamedata/ şablonlarından diskte eksik olanları kopyalar. */
  private void apkSablonlariniKopyala(Guncelleyici g) {
    try {
      kopyalaEksik(getAssets(), ASSET_ROOT, getFilesDir(), g);
    } catch (IOException e) {
      g.gunluk("APK sablonlari kopyalanamadi: " + e);
    }
  }

  private void kopyalaEksik(AssetManager am, String yol, File hedef, Guncelleyici g)
      throws IOException {
    String[] alt = am.list(yol);
    // AssetManager.list returns an empty array for a file, so an empty listing is treated as a
    // file.
    if (alt == null || alt.length == 0) {   // dosya (list o yolu "alt kümesi yok" sayar)
      // Existing files are never overwritten, so files already on disk take precedence over the
      // templates.
      if (hedef.exists()) return;           // eksik değilse dokunma
      File ust = hedef.getParentFile();
      if (ust != null) ust.mkdirs();
      try (InputStream in = am.open(yol);
           OutputStream out = new FileOutputStream(hedef)) {
        byte[] tampon = new byte[65536];
        int okunan;
        while ((okunan = in.read(tampon)) > 0) out.write(tampon, 0, okunan);
      }
      g.gunluk("APK sablonu yazildi: " + yol);
      return;
    }
    // Recurses into each child, mirroring the asset tree under the target directory.
    for (String dosya : alt) kopyalaEksik(am, yol + "/" + dosya, new File(hedef, dosya), g);
  }

  /**
   * Eski APK kurulumunun izlerini bir kerelik temizler: sürüm mührü
   * (.gamedata_version) varsa mühür, extracted_ui/ klasörü ve pack/ içindeki
   * .bak dosyaları silinir.
   */
  private void eskiKalintilariTemizle(Guncelleyici g) {
    File dizin = getFilesDir();
    File stamp = new File(dizin, VERSION_FILE);
    // The stamp is deleted first, so this cleanup runs at most once per stamp.
    if (!stamp.exists()) return;
    g.gunluk("eski APK kurulumu bulundu (fix14 ve oncesi): kalintilar temizleniyor");
    stamp.delete();
    Guncelleyici.silAgac(new File(dizin, "extracted_ui"));

    File[] paketler = new File(dizin, "pack").listFiles();
    if (paketler != null) {
      for (File paket : paketler) {
        // Deletes any pack entry whose name contains ".bak", ignoring case.
        if (paket.getName().toLowerCase(Locale.ROOT).contains(".bak")) paket.delete();
      }
    }
  }

  private void oyunuBaslat() {
    // Runs on the UI thread. The flag makes later calls from the timer, the dialog or the
    // extraction path do nothing.
    if (mBasladi) return;
    mBasladi = true;
    // Cancels the progress tick and any pending launch before leaving.
    mUi.removeCallbacksAndMessages(null);
    Log.i(TAG, "Launching Metin2Activity...");
    startActivity(new Intent(this, Metin2Activity.class));
    // Finishing the splash means Back from the game does not return here.
    finish();
  }

  // --- Derleme zamanı gömülü açılış verisi: eski tek seferlik çıkarma akışı --

  private void eskiEkran() {
    LinearLayout layout = new LinearLayout(this);
    layout.setBackgroundColor(Color.BLACK);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    // Padding and margins on this screen are raw pixels, not dp.
    layout.setPadding(60, 60, 60, 60);

    ProgressBar spinner = new ProgressBar(this, null,
        android.R.attr.progressBarStyleLarge);
    LinearLayout.LayoutParams spinLP = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    spinLP.bottomMargin = 40;
    layout.addView(spinner, spinLP);

    mStatus = new TextView(this);
    mStatus.setTextColor(Color.WHITE);
    mStatus.setTextSize(18);
    mStatus.setGravity(Gravity.CENTER);
    mStatus.setText("Oyun verileri hazırlanıyor...");
    layout.addView(mStatus);

    setContentView(layout);
  }

  private void runExtraction() {
    try {
      String version = DATA_VERSION;
      // APK güncellendiğinde çıkarmanın yeniden yapılması için sürüme
      // paketin lastUpdateTime değeri eklenir.
      try {
        // The stamp becomes "7-" followed by lastUpdateTime. If package info cannot be read it is
        // just "7", and the stamp no longer changes when the app is updated.
        version += "-" + getPackageManager()
            .getPackageInfo(getPackageName(), 0).lastUpdateTime;
      } catch (Exception e) {
        Log.w(TAG, "PackageInfo unavailable: " + e);
      }

      File versionFile = new File(getFilesDir(), VERSION_FILE);
      if (versionFile.exists()) {
        try (BufferedReader br = new BufferedReader(new FileReader(versionFile))) {
          String stored = br.readLine();
          // Compares against the trimmed first line; a missing line compares as empty and does not
          // match.
          if (version.equals(stored != null ? stored.trim() : "")) {
            Log.i(TAG, "Game data already extracted (v" + version + "), skipping.");
            runOnUiThread(this::oyunuBaslat);
            return;
          }
        }
      }

      Log.i(TAG, "Extracting game data v" + version + " to " + getFilesDir());
      setStatus("Oyun dosyaları çıkartılıyor...\n(İlk açılış, lütfen bekleyin)");

      // Clears each top-level root before copying so files dropped from the assets do not linger.
      clearPreviousExtractedData(getAssets());
      extractDir(getAssets(), ASSET_ROOT, getFilesDir());

      // The stamp is written last, only after every copy succeeded, so an interrupted extraction
      // is redone on the next launch.
      try (FileWriter fw = new FileWriter(versionFile)) {
        fw.write(version);
      }

      Log.i(TAG, "Extraction complete!");
      runOnUiThread(this::oyunuBaslat);

    } catch (Exception e) {
      Log.e(TAG, "Extraction failed: " + e.getMessage(), e);
      // Shows the error only; this path offers no retry and never starts the game.
      setStatus("HATA: Oyun dosyaları yüklenemedi!\n" + e.getMessage());
    }
  }

  private void extractDir(AssetManager am, String assetPath, File destDir)
      throws IOException {
    String[] assets = am.list(assetPath);

    // An empty listing means assetPath is a file, so it is copied straight to destDir's path.
    if (assets == null || assets.length == 0) {
      copyAsset(am, assetPath, destDir.getPath());
      return;
    }

    if (!destDir.exists()) {
      destDir.mkdirs();
    }

    for (String asset : assets) {
      String subAssetPath = assetPath + "/" + asset;
      // Lists each child again to tell a subdirectory (non-empty) from a file.
      String[] sub = am.list(subAssetPath);
      if (sub != null && sub.length > 0) {
        extractDir(am, subAssetPath, new File(destDir, asset));
      } else {
        copyAsset(am, subAssetPath, new File(destDir, asset).getPath());
      }
    }
  }

  private void copyAsset(AssetManager am, String assetPath, String destPath)
      throws IOException {
    File dest = new File(destPath);

    File parent = dest.getParentFile();
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }

    // Reports each file name as it is copied.
    setStatus("Çıkartılıyor: " + dest.getName());

    try (InputStream in = am.open(assetPath);
         OutputStream out = new FileOutputStream(dest)) {
      // Copies in 128 KB chunks until read returns -1.
      byte[] buf = new byte[131072];
      int len;
      while ((len = in.read(buf)) != -1) {
        out.write(buf, 0, len);
      }
    }
  }

  /**
   * Deletes the previously extracted roots named by the bundled game data
   * before a fresh extraction.
   */
  private void clearPreviousExtractedData(AssetManager am) throws IOException {
    // Uses the top-level names under the gamedata assets and deletes the matching entries in the
    // files directory.
    String[] roots = am.list(ASSET_ROOT);
    if (roots == null) {
      return;
    }

    for (String root : roots) {
      deleteRecursively(new File(getFilesDir(), root));
    }
  }

  /**
   * Deletes a file or a whole directory tree; File.delete() alone cannot
   * remove non-empty directories.
   */
  private void deleteRecursively(File file) {
    // Null or missing entries are ignored, so clearing a root that was never extracted is
    // harmless.
    if (file == null || !file.exists()) {
      return;
    }

    // Children are deleted first because a directory can only be deleted once it is empty.
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children != null) {
        for (File child : children) {
          deleteRecursively(child);
        }
      }
    }

    // A failed delete is only logged; extraction then copies over whatever remains.
    if (!file.delete()) {
      Log.w(TAG, "Failed to delete stale entry: " + file.getAbsolutePath());
    }
  }

  private void setStatus(final String msg) {
    // Posts to the UI thread because runExtraction and copyAsset call this from the extraction
    // thread.
    runOnUiThread(() -> mStatus.setText(msg));
  }
}
