/*
 * Keeps a local install directory in step with a signed manifest served from one of several CDN
 * roots. sunucuyuOku picks the first root whose latest.json, manifest signature, manifest hash and
 * version all check out, and yerelSunucu rebuilds the same Sunucu from the copies that tamamla
 * saved. kontrol compares each manifest file with the disk, using Durum's size and mtime to sha
 * cache to avoid rehashing. guncelle plans every needed file as chunks copied from the existing
 * file or downloaded; worker threads fill a sha-keyed chunk cache while the calling thread
 * assembles files through birlestir. Progress goes out through durumMetni, islenen, toplam and
 * indirmeAsamasi, the iptal flag is polled throughout, and only tamamla records the new version.
 */
package com.dalsatra.client;

import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CDN'den imzali guncelleme. Su sira izlenir:
 *
 * <ol>
 *   <li>CDN kokleri sirayla denenir: latest.json → manifest → imza → manifest sha256 →
 *       surum denetimi.</li>
 *   <li>Denetlenmis manifestteki dosyalar denetlenir (oyuncu dosyalarinin yalniz varligina
 *       bakilir); yalniz eksik/farkli dosyalar "gereken" listesine eklenir.</li>
 *   <li>Her gereken dosya icin aga cikilmadan once parcalarin hangilerinin MEVCUT dosyanin
 *       icinde (sha ayniysa) bulundugu hesaplanir; yalniz eksik parcalar indirilir.</li>
 *   <li>Indirilecek parcalar paralel olarak .tm2/parcalar'a (sha'ya gore onbellek) yazilir.</li>
 *   <li>Dosyalar tmp uzerinden birlestirilir: her parca ya indirilen parca dosyasindan ya
 *       MEVCUT dosyadan okunur, tamami dosya sha256'sini tutmali, sonra yerine konur.</li>
 * </ol>
 */
final class Guncelleyici {
    static final String TAG = "metin2_guncelle";
    /**
     * Upper bound on parallel chunk downloads; guncelle starts fewer threads when fewer chunks are
     * missing.
     */
    static final int BAGLANTI = 4;
    /**
     * Channel path segment appended to every CDN root for latest.json, the manifest and chunks.
     */
    static final String KANAL = "android/";

    /**
     * kok is the install root that manifest paths are resolved against; tm2 holds the logs, saved
     * manifest copies, durum.json, the chunk cache and temporary files.
     */
    final File kok;
    final File tm2, parcaDir, tmpDir;
    final Durum durum;

    /**
     * Progress fields are volatile or atomic because the download workers add to islenen while the
     * calling thread also sets them.
     */
    volatile String durumMetni = "";
    volatile boolean indirmeAsamasi;
    final AtomicLong islenen = new AtomicLong(), toplam = new AtomicLong();
    final AtomicBoolean iptal = new AtomicBoolean();

    /**
     * The .tm2 directory is created before Durum is built, so durum.json and the log file have a
     * parent to be written into.
     */
    Guncelleyici(File kok) {
        this.kok = kok;
        this.tm2 = new File(kok, ".tm2");
        this.parcaDir = new File(tm2, "parcalar");
        this.tmpDir = new File(tm2, "tmp");
        tm2.mkdirs();
        this.durum = new Durum(new File(tm2, "durum.json"));
    }

    /**
     * Sets all four progress fields together at phase boundaries, so a reader does not pair a new
     * message with stale counts.
     */
    private void ilerle(String metin, long is, long top, boolean indirme) {
        durumMetni = metin;
        islenen.set(is);
        toplam.set(top);
        indirmeAsamasi = indirme;
    }

    /**
     * Called at the top of loops so that a cancel request is noticed between files, blocks and
     * attempts rather than only at the end.
     */
    private void iptalKontrol() throws Hata {
        if (iptal.get()) throw new Hata(Hata.IPTAL, "Iptal edildi", null);
    }

    /** logcat + .tm2/gunluk.txt (512 KB'yi asinca gunluk.1.txt'ye devredilir). */
    void gunluk(String s) {
        Log.i(TAG, s);
        try {
            File g = new File(tm2, "gunluk.txt");
            // The size check runs before the write, so the file can go past the limit by one line
            // before the next call rotates it, and at most two log files exist.
            if (g.length() > 512 * 1024) {
                File eski = new File(tm2, "gunluk.1.txt");
                //noinspection ResultOfMethodCallIgnored
                eski.delete();
                //noinspection ResultOfMethodCallIgnored
                g.renameTo(eski);
            }
            try (FileWriter w = new FileWriter(g, true)) {
                // Locale.ROOT keeps the timestamp digits plain regardless of the device language;
                // the time zone is still the device default.
                w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())
                        + "  " + s + "\n");
            }
        } catch (IOException ignored) {
        }
    }

    // -----------------------------------------------------------------------------------
    // CDN secimi
    // -----------------------------------------------------------------------------------

    static final class Sunucu {
        /**
         * Root that served this manifest; it stays null when the Sunucu comes from yerelSunucu,
         * and tamamla relies on that to skip rewriting the saved copies.
         */
        String kok;
        Manifest m;
        byte[] manifestBayt;  // dogrulanmis; surum ancak tamamla() ile yazilir
        byte[] latestBayt;

        String kanal() { return kok + KANAL; }
    }

    /**
     * Tries each root in order and returns the first that passes every check. Network errors and
     * verification problems are tracked apart so that the final exception can say which kind
     * occurred. iptalKontrol sits outside the try so that its Hata is not swallowed by the
     * catch-all below.
     */
    Sunucu sunucuyuOku(List<String> kokler) throws Hata {
        IOException ulasilamadi = null;
        boolean imzaHatasi = false, eskiSurum = false;
        for (String kok : kokler) {
            iptalKontrol();
            try {
                gunluk("CDN deneniyor: " + kok);
                durumMetni = "Güncelleme sunucusuna bağlanılıyor...";
                // The changing t parameter gives every request a new URL, which together with the
                // no-cache header keeps an intermediate cache from serving an old latest.json. The
                // response is capped at 1 MiB.
                byte[] lb = al(kok + KANAL + "latest.json"
                        + "?t=" + System.currentTimeMillis(), 8000, 15000, 1 << 20, null);
                JSONObject l = new JSONObject(new String(lb, StandardCharsets.UTF_8));
                long surum = l.optLong("version", -1);
                String mad = l.optString("manifest", "");
                String msha = l.optString("sha256", "").toLowerCase(Locale.ROOT);
                String sig = l.optString("sig", "");
                // The manifest name may only contain letters, digits, dot, underscore and dash, so
                // it cannot add slashes or a query to the URL built from it.
                if (surum < 0 || !mad.matches("[A-Za-z0-9._-]+") || !Manifest.gecerliSha(msha) || sig.isEmpty())
                    throw new IllegalArgumentException("latest.json eksik alan iceriyor");

                // Manifest bodies may be up to 64 MiB and get a longer read timeout than
                // latest.json.
                byte[] mb = al(kok + KANAL + mad, 8000, 60000, 64 << 20, null);
                // The signature covers the raw manifest bytes, and the sha256 in latest.json must
                // also match them, which ties the small file to this exact manifest.
                if (!Imza.dogrula(mb, sig)) {
                    gunluk("IMZA GECERSIZ: " + kok + mad);
                    imzaHatasi = true;
                    continue;
                }
                if (!sha256(mb).equals(msha)) {
                    gunluk("manifest sha256 latest.json ile uyusmuyor: " + kok);
                    imzaHatasi = true;
                    continue;
                }
                Manifest m = Manifest.coz(mb);
                // The version inside the verified manifest must equal the one latest.json
                // announced; a mismatch is treated like a verification failure.
                if (m.surum != surum) {
                    gunluk("manifest surumu latest.json ile uyusmuyor: "
                            + m.surum + " / " + surum);
                    imzaHatasi = true;
                    continue;
                }
                // A server older than the installed version is skipped so an update never moves
                // backwards; an equal version is accepted.
                if (m.surum < durum.surum) {
                    gunluk("sunucudaki surum (" + m.surum + ") kurulu surumden ("
                            + durum.surum + ") eski: " + kok);
                    eskiSurum = true;
                    continue;
                }
                gunluk("Manifest dogrulandi: surum " + m.surum + ", "
                        + m.dosyalar.size() + " dosya, kok " + kok);
                Sunucu s = new Sunucu();
                s.kok = kok;
                s.m = m;
                s.manifestBayt = mb;
                s.latestBayt = lb;
                return s;
            } catch (IOException e) {
                gunluk("CDN'e ulasilamadi (" + kok + "): " + e);
                ulasilamadi = e;
            } catch (Exception e) {
                gunluk("manifest bicimi (" + kok + "): " + e);
                imzaHatasi = true;
            }
        }
        // A single root that failed verification or offered an older version makes the whole call
        // fail with IMZA, even if other roots were merely unreachable.
        if (imzaHatasi || eskiSurum)
            throw new Hata(Hata.IMZA,
                    "Güncelleme sunucusu doğrulanamadı. Sunucudaki dosyalar imzayla eşleşmiyor; "
                    + "dosyalar doğrulanamadığı için oyun başlatılamaz.", null);
        // The cause is the last network error, or null when the list of roots is empty.
        throw new Hata(Hata.SUNUCU_YOK, "Güncelleme sunucusuna ulaşılamıyor.", ulasilamadi);
    }

    /** Yerelde kayitli ve dogrulanan manifest kurulu surumle ayniysa onu dondurur, yoksa null. */
    Sunucu yerelSunucu() {
        try {
            // Without a recorded installed version there is nothing to match a saved manifest
            // against.
            if (durum.surum < 0) return null;
            File lf = new File(tm2, "latest.json"), mf = new File(tm2, "manifest.json");
            if (!lf.exists() || !mf.exists()) return null;
            byte[] lb = oku(lf), mb = oku(mf);
            JSONObject l = new JSONObject(new String(lb, StandardCharsets.UTF_8));
            // The signature and hash from the saved latest.json are checked again on every call,
            // so saved files edited on disk are not used.
            if (!Imza.dogrula(mb, l.optString("sig"))
                    || !sha256(mb).equals(l.optString("sha256").toLowerCase(Locale.ROOT))) return null;
            Sunucu s = new Sunucu();
            s.m = Manifest.coz(mb);
            // Only a manifest describing exactly the installed version is returned, so the caller
            // can check files without reaching the network.
            if (s.m.surum != durum.surum) return null;
            s.manifestBayt = mb;
            s.latestBayt = lb;
            return s;
        } catch (Exception e) {
            gunluk("yerel manifest okunamadi: " + e);
            return null;
        }
    }

    // -----------------------------------------------------------------------------------
    // Kontrol (hizli = stat+kayitli sha; tam = hepsi diskten)
    // -----------------------------------------------------------------------------------

    static final class Kontrol {
        /**
         * Files to rewrite, in manifest order; tahminiIndirme sums compressed chunk sizes,
         * kontrolEdilen counts files whose content was looked at, eksik missing files and bozuk
         * differing ones.
         */
        final List<Manifest.Dosya> gerekenler = new ArrayList<>();
        long tahminiIndirme;
        int kontrolEdilen, eksik, bozuk;
    }

    /**
     * Runs two passes: the first settles what it can from existence, size and the cached sha, and
     * gathers the rest; the second hashes those files with byte-based progress. With tam set the
     * cache is ignored and every checked file is hashed.
     */
    Kontrol kontrol(Manifest m, boolean tam, boolean gelistirici) throws Hata {
        Kontrol k = new Kontrol();
        List<Manifest.Dosya> hashlenecek = new ArrayList<>();
        long hashToplam = 0;
        ilerle(tam ? "Dosyalar baştan doğrulanıyor..." : "Dosyalar kontrol ediliyor...", 0, 0, false);
        for (Manifest.Dosya f : m.dosyalar) {
            iptalKontrol();
            File fi = new File(kok, f.yol);
            // A missing file is always needed, even one with kullanici set or in gelistirici mode.
            if (!fi.isFile()) {
                k.eksik++;
                k.gerekenler.add(f);
                continue;
            }
            // For files with kullanici set, and for every file in gelistirici mode, existence is
            // enough and content is never compared.
            if (f.kullanici || gelistirici) continue;
            k.kontrolEdilen++;
            // A size that differs from the manifest proves the content differs without hashing.
            if (fi.length() != f.boyut) {
                k.bozuk++;
                k.gerekenler.add(f);
                continue;
            }
            // kayitliSha returns a hash only while the recorded size and modification time still
            // match the file; otherwise the file is queued for hashing.
            String kayitli = tam ? null : durum.kayitliSha(f.yol, fi);
            if (kayitli != null) {
                if (!kayitli.equals(f.sha)) {
                    k.bozuk++;
                    k.gerekenler.add(f);
                }
                continue;
            }
            hashlenecek.add(f);
            hashToplam += f.boyut;
        }
        long is = 0;
        // Progress for this pass counts file bytes. With files of 100 and 50 bytes, toplam is 150
        // and the second file moves islenen from 100 to 150.
        toplam.set(hashToplam);
        for (Manifest.Dosya f : hashlenecek) {
            iptalKontrol();
            durumMetni = (tam ? "Doğrulanıyor: " : "Kontrol ediliyor: ") + f.yol;
            File fi = new File(kok, f.yol);
            String s;
            try {
                s = dosyaSha256(fi, islenen, is);
                // The fresh hash is recorded with the file's current size and mtime, so the next
                // quick check can skip rehashing this file.
                durum.isle(f.yol, fi, s);
            } catch (IOException e) {
                gunluk("okunamadi " + f.yol + ": " + e);
                s = null;
            }
            is += f.boyut;
            islenen.set(is);
            if (!f.sha.equals(s)) {
                k.bozuk++;
                k.gerekenler.add(f);
            }
        }
        // Saved even when nothing differs, so the hashes just computed are kept for the next quick
        // check.
        durumKaydet();
        // Tahmini indirme: gereken dosyalardaki, onbellekte olmayan her farkli parcanin
        // sikistirilmis boyutu.
        HashSet<String> gorulen = new HashSet<>();
        // A chunk shared by several needed files is counted once, and chunks already in the cache
        // are skipped. Chunks that guncelle later finds inside the existing file are not
        // subtracted here.
        for (Manifest.Dosya f : k.gerekenler)
            for (Manifest.Parca p : f.parcalar)
                if (gorulen.add(p.sha) && !onbellekte(p)) k.tahminiIndirme += p.zboyut;
        gunluk("Kontrol (" + (tam ? "tam" : "hizli") + "): " + m.dosyalar.size() + " dosya, "
                + k.gerekenler.size() + " guncellenecek (" + k.eksik + " eksik, "
                + k.bozuk + " farkli), tahmini " + k.tahminiIndirme + " bayt");
        return k;
    }

    // -----------------------------------------------------------------------------------
    // Guncelleme uygulama
    // -----------------------------------------------------------------------------------

    /** Bir parca icin: yeni indirilen {@link #parcaDir} dosyasi mi, mevcut dosyadan kopyalama mi. */
    private static final class Kaynak {
        /**
         * Manifest chunk this entry writes; eskiOfset is its start inside eskiDosya when it is
         * copied from the current file.
         */
        Manifest.Parca parca;
        File eskiDosya;   // null ise parcaDir+sha
        long eskiOfset;
    }

    /** Bir parcayi getiren is ve ayni parcayi bekleyen okuyucular. */
    private static final class Is {
        /**
         * bitti is released once the chunk is usable or has failed; referans counts plan entries
         * that read it from the cache; hata is set before the release and read by the assembling
         * thread after await returns.
         */
        final Manifest.Parca parca;
        final CountDownLatch bitti = new CountDownLatch(1);
        final AtomicInteger referans = new AtomicInteger();
        volatile Exception hata;

        Is(Manifest.Parca p) { parca = p; }
    }

    /**
     * Spreads cached chunks over subdirectories named by the first two hex characters, so sha
     * "ab12..." lives at parcalar/ab/ab12...; the sha must have at least two characters.
     */
    private File parcaYolu(String sha) {
        return new File(new File(parcaDir, sha.substring(0, 2)), sha);
    }

    private boolean onbellekte(Manifest.Parca p) {
        // Cached chunks are stored decompressed, which is why the comparison uses boyut and not
        // zboyut.
        File f = parcaYolu(p.sha);
        // Only the length is checked here. Content was verified before it was written, and the
        // whole file is hashed in birlestir.
        return f.isFile() && f.length() == p.boyut;
    }

    /**
     * Builds a per-file plan, checks free space, starts the download workers and assembles files
     * in plan order as soon as each file's chunks are ready, then deletes files the manifest lists
     * for removal. Any failure stops the workers and ends as a Hata.
     */
    void guncelle(Sunucu s, List<Manifest.Dosya> gerekenler) throws Hata {
        parcaDir.mkdirs();
        tmpDir.mkdirs();

        // Plan: her gereken dosya icin her parca mevcut dosyadan mi (blok-kopya) yoksa indirme mi.
        List<Manifest.Dosya> dosyalar = new ArrayList<>();
        List<List<Kaynak>> planlar = new ArrayList<>();
        LinkedHashMap<String, Is> isler = new LinkedHashMap<>();
        // incelenen is a one-element array so that eskiBloklar can advance the shared progress
        // counter across files.
        long incelenecek = 0, incelenen[] = {0};
        for (Manifest.Dosya f : gerekenler) {
            File fi = new File(kok, f.yol);
            // Only existing files without kullanici set are counted, matching the files
            // eskiBloklar actually reads.
            if (fi.isFile() && !f.kullanici) incelenecek += fi.length();
        }
        int blokKopya = 0;
        for (Manifest.Dosya f : gerekenler) {
            iptalKontrol();
            ilerle("Mevcut dosyalar inceleniyor: " + f.yol, incelenen[0], incelenecek, false);
            Map<String, Long> eski = eskiBloklar(f, incelenen);
            List<Kaynak> kaynaklar = new ArrayList<>();
            for (Manifest.Parca p : f.parcalar) {
                Kaynak k = new Kaynak();
                k.parca = p;
                // A chunk found in the current file is copied from there; otherwise one shared Is
                // per sha is used, so a chunk used twice in file A and once in file B gets a
                // single download with referans 3.
                Long ofset = eski.get(p.sha);
                if (ofset != null) {
                    k.eskiDosya = new File(kok, f.yol);
                    k.eskiOfset = ofset;
                    blokKopya++;
                } else {
                    Is x = isler.get(p.sha);
                    // LinkedHashMap keeps first-use order, so the download queue roughly follows
                    // the order in which files are assembled.
                    if (x == null) isler.put(p.sha, x = new Is(p));
                    x.referans.incrementAndGet();
                }
                kaynaklar.add(k);
            }
            dosyalar.add(f);
            planlar.add(kaynaklar);
        }

        // Onbellekte olmayan parcalar indirilecek.
        List<Is> indirilecek = new ArrayList<>();
        long toplamZ = 0, yeniBayt = 0, enBuyuk = 0;
        for (Is x : isler.values()) {
            // Chunks already cached are released at once, so assembly never waits on them and they
            // are not downloaded again.
            if (onbellekte(x.parca)) x.bitti.countDown();
            else {
                indirilecek.add(x);
                toplamZ += x.parca.zboyut;
                yeniBayt += x.parca.boyut;
            }
        }
        for (Manifest.Dosya f : gerekenler) enBuyuk = Math.max(enBuyuk, f.boyut);
        gunluk("Guncelleme plani: " + gerekenler.size() + " dosya, " + isler.size()
                + " parca gerekli (" + indirilecek.size() + " indirilecek, " + toplamZ
                + " bayt), " + blokKopya + " parca mevcut dosyadan");

        // Disk denetimi: acilmis yeni parcalar + en buyuk dosyanin yeni hali + 64 MB pay
        // icin yer yoksa baslamadan durdur.
        long gerekli = yeniBayt + enBuyuk + (64L << 20);
        // StatFs measures the filesystem holding kok, which also holds the chunk cache and tmp
        // directory inside .tm2.
        long bos = new StatFs(kok.getAbsolutePath()).getAvailableBytes();
        if (bos < gerekli)
            throw new Hata(Hata.DISK, String.format(Locale.ROOT,
                    "Cihazda yeterli boş alan yok. Gereken yaklaşık %s, boş %s. "
                            + "Biraz yer açıp tekrar deneyin.",
                    boyutMetni(gerekli), boyutMetni(bos)), null);

        // From here progress counts compressed bytes, matching what al adds while downloading.
        ilerle("İndiriliyor...", 0, toplamZ, true);
        ConcurrentLinkedQueue<Is> kuyruk = new ConcurrentLinkedQueue<>(indirilecek);
        AtomicBoolean dur = new AtomicBoolean();
        String kanal = s.kanal();
        // Between one and BAGLANTI threads; with nothing to download a single worker starts, finds
        // the queue empty and returns.
        int n = Math.max(1, Math.min(BAGLANTI, indirilecek.size()));
        ExecutorService havuz = Executors.newFixedThreadPool(n);
        for (int i = 0; i < n; i++) {
            havuz.execute(() -> {
                Is x;
                // Workers pull from one shared queue until it is empty or any worker has set dur.
                while (!dur.get() && (x = kuyruk.poll()) != null) {
                    try {
                        parcaIndir(kanal, x.parca, dur);
                    } catch (Exception e) {
                        // One failed chunk stops the other workers from taking new work; the
                        // assembling thread raises this error when it reaches the chunk.
                        x.hata = e;
                        dur.set(true);
                    }
                    // Released on success and on failure alike, so the thread waiting on this
                    // chunk always wakes.
                    x.bitti.countDown();
                }
                // Beklemeyi birakmak icin (hata halinde) kuyruktakileri de bitirilmis say.
                Is b;
                // After a stop, leftover queued chunks are failed with IPTAL so no waiting file
                // blocks forever.
                while ((b = kuyruk.poll()) != null) {
                    b.hata = new Hata(Hata.IPTAL, "Iptal edildi", null);
                    b.bitti.countDown();
                }
            });
        }

        try {
            // Assembly runs on the calling thread while workers keep downloading, so early files
            // can be written before the last chunks arrive.
            for (int i = 0; i < dosyalar.size(); i++) {
                Manifest.Dosya f = dosyalar.get(i);
                List<Kaynak> kaynaklar = planlar.get(i);
                boolean bekledi = false;
                // Once bu dosyanin tum yeni parcalari gelsin.
                for (Kaynak k : kaynaklar) {
                    if (k.eskiDosya != null) continue;
                    Is x = isler.get(k.parca.sha);
                    // Polling every 200 ms lets a cancel request be turned into dur, which stops
                    // the workers and eventually releases this latch with an error.
                    while (!x.bitti.await(200, TimeUnit.MILLISECONDS)) {
                        if (!bekledi)
                            durumMetni = "İndiriliyor (" + (i + 1) + "/" + dosyalar.size()
                                    + "): " + f.yol;
                        bekledi = true;
                        if (iptal.get()) dur.set(true);
                    }
                    // Rethrows the worker's exception; the catch below maps it to a Hata.
                    if (x.hata != null) throw x.hata;
                }
                iptalKontrol();
                durumMetni = "Kuruluyor (" + (i + 1) + "/" + dosyalar.size() + "): " + f.yol;
                birlestir(f, kaynaklar);
                // Parcayi kullanan son dosya buysa onbellekten sil.
                for (Kaynak k : kaynaklar) {
                    if (k.eskiDosya != null) continue;
                    Is x = isler.get(k.parca.sha);
                    // A cached chunk is deleted once the last plan entry using it has been
                    // assembled, which keeps the cache small during large updates.
                    if (x.referans.decrementAndGet() == 0) sessizSil(parcaYolu(x.parca.sha));
                }
                // Saving durum every 20 files bounds how many recorded hashes a crash can lose.
                if ((i + 1) % 20 == 0) durumKaydet();
            }
        } catch (Exception | Error e) {
            // Isci thread'leri durdurulur, durum kaydedilir, hata Hata olarak iletilir.
            dur.set(true);
            // shutdownNow interrupts workers that are sleeping between retries; the bounded wait
            // keeps a stuck connection from blocking the caller forever.
            havuz.shutdownNow();
            try {
                havuz.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            durumKaydet();
            // A Hata passes through unchanged, an interrupt while waiting becomes IPTAL, other
            // exceptions become SUNUCU_YOK and Errors are rethrown as they are.
            if (e instanceof Hata) throw (Hata) e;
            if (e instanceof InterruptedException) throw new Hata(Hata.IPTAL, "Iptal edildi", e);
            if (e instanceof Exception)
                throw new Hata(Hata.SUNUCU_YOK, "İndirme sırasında bir hata oluştu: " + e.getMessage(), e);
            throw (Error) e;
        }
        // On success the pool is torn down the same way, since workers may still be idle-polling.
        dur.set(true);
        havuz.shutdownNow();
        try {
            havuz.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        durumKaydet();

        // Manifestte silinecek olarak isaretlenen dosyalar (oyuncu dosyalarina dokunulmaz).
        HashSet<String> manifestte = new HashSet<>();
        // Paths are compared in lower case, so a removal entry that differs from a kept file only
        // by case does not delete it.
        for (Manifest.Dosya f : s.m.dosyalar) manifestte.add(f.yol.toLowerCase(Locale.ROOT));
        for (String y : s.m.silinecek) {
            if (manifestte.contains(y.toLowerCase(Locale.ROOT)) || Manifest.oyuncuDosyasi(y)) continue;
            File f = new File(kok, y);
            if (f.isFile() && f.delete()) gunluk("silindi: " + y);
            // The durum entry is dropped even when the file was already absent, so no stale hash
            // stays behind.
            durum.sil(y);
        }
        durumKaydet();
        gunluk("Guncelleme bitti: " + gerekenler.size() + " dosya yazildi");
    }

    /** Dogrulanmis manifesti ve surumu kaydeder, parca onbellegini ve tmp'yi temizler. */
    void tamamla(Sunucu s) {
        // Saved copies are written only for a manifest fetched from the network; a local Sunucu's
        // files are already on disk.
        try {
            if (s.kok != null) {
                // The manifest is written before latest.json, so an interruption between the two
                // leaves a pair whose hashes disagree and that yerelSunucu rejects.
                atomikYaz(new File(tm2, "manifest.json"), s.manifestBayt);
                atomikYaz(new File(tm2, "latest.json"), s.latestBayt);
            }
            // The version is recorded only after both copies were saved; if saving throws, the old
            // version stays in durum.
            durum.surum = s.m.surum;
            durum.kaydet();
        } catch (IOException e) {
            gunluk("durum kaydi: " + e);
        }
        // The chunk cache and temporary files are deleted even when saving failed.
        silAgac(tmpDir);
        silAgac(parcaDir);
    }

    /**
     * Failures to save are only logged, so a full disk at this point does not abort the update
     * itself.
     */
    private void durumKaydet() {
        try {
            durum.kaydet();
        } catch (IOException e) {
            gunluk("durum kaydi: " + e);
        }
    }

    // -----------------------------------------------------------------------------------
    // Blok eslestirme: mevcut dosyada hangi parcalar zaten var.
    // -----------------------------------------------------------------------------------

    /** sha → mevcut dosyadaki ofset. Mevcut dosya yoksa, oyuncu dosyasiysa veya okunamazsa bos. */
    private Map<String, Long> eskiBloklar(Manifest.Dosya f, long[] incelenen) throws Hata {
        Map<String, Long> sonuc = new HashMap<>();
        File yol = new File(kok, f.yol);
        if (f.kullanici || !yol.isFile() || f.parcalar.isEmpty()) return sonuc;
        HashSet<String> istenen = new HashSet<>();
        long blok = 0;
        for (Manifest.Parca p : f.parcalar) {
            istenen.add(p.sha);
            blok = Math.max(blok, p.boyut);
        }
        try (RandomAccessFile fs = new RandomAccessFile(yol, "r")) {
            // The buffer holds one largest chunk, so a chunk of 2 GiB or more would not fit the
            // int cast.
            byte[] tampon = new byte[(int) blok];
            long uzunluk = fs.length();
            for (long ofset = 0; ofset < uzunluk; ) {
                iptalKontrol();
                // The last read is shortened to the bytes left, so a short final chunk that ends
                // the old file at an aligned offset is matched too.
                int n = oku(fs, tampon, (int) Math.min(blok, uzunluk - ofset));
                // Stops on a short or failed read instead of looping at the same offset.
                if (n <= 0) break;
                String h = sha256(tampon, n);
                // Only the first occurrence is kept; any match is equally good since the bytes are
                // identical.
                if (istenen.contains(h) && !sonuc.containsKey(h)) sonuc.put(h, ofset);
                ofset += n;
                incelenen[0] += n;
                islenen.set(incelenen[0]);
            }
            // Blok boyundan farkli (or. son) parcalar manifestteki ofsetlerinde de denenir.
            for (Manifest.Parca p : f.parcalar) {
                // Chunks already found, chunks running past the old file's end, and chunks of
                // block size (already tried at aligned offsets) are skipped.
                if (sonuc.containsKey(p.sha) || p.ofset + p.boyut > uzunluk || p.boyut == blok)
                    continue;
                fs.seek(p.ofset);
                int n = oku(fs, tampon, (int) p.boyut);
                if (n == p.boyut && sha256(tampon, n).equals(p.sha)) sonuc.put(p.sha, p.ofset);
            }
        } catch (IOException e) {
            gunluk("eski dosya okunamadi " + f.yol + ": " + e);
            // On a read error the map is emptied, so every chunk of this file is downloaded
            // instead.
            sonuc.clear();
        }
        return sonuc;
    }

    /**
     * Loops until len bytes are read or the stream ends, and returns the count, which is short
     * only at end of file or on a failed read.
     */
    private static int oku(RandomAccessFile fs, byte[] b, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int r = fs.read(b, n, len - n);
            if (r <= 0) break;
            n += r;
        }
        return n;
    }

    // -----------------------------------------------------------------------------------
    // Parca indirme (yeniden denemeli) ve dosya birlestirme
    // -----------------------------------------------------------------------------------

    private void parcaIndir(String kanal, Manifest.Parca p, AtomicBoolean dur) throws Exception {
        // Parcalar CDN'de chunks/<ilk2>/<sha>.zst yolundadir.
        String url = kanal + "chunks/" + p.sha.substring(0, 2) + "/" + p.sha + ".zst";
        // Makes up to four attempts; network errors and hash mismatches are retried, a missing
        // chunk fails at once, and dur is checked before each attempt.
        Exception son = null;
        for (int deneme = 1; deneme <= 4; deneme++) {
            if (dur.get()) throw new Hata(Hata.IPTAL, "Iptal edildi", null);
            AtomicLong sayac = new AtomicLong();
            byte[] z;
            try {
                // The response cap is the compressed size plus the decompressed size plus 1 MiB of
                // slack, clamped to the int range.
                z = al(url, 10000, 60000, (int) Math.min(Integer.MAX_VALUE - 1,
                        p.zboyut + p.boyut + (1 << 20)), sayac);
            } catch (FileNotFoundException e) {
                throw new Hata(Hata.DOGRULAMA,
                        "Sunucuda bir güncelleme parçası eksik. Lütfen biraz sonra tekrar deneyin.", e);
            } catch (IOException e) {
                // Bytes counted for a failed attempt are taken back out of progress before the
                // next try.
                islenen.addAndGet(-sayac.get());
                son = e;
                gunluk("parca indirilemedi (deneme " + deneme + "): " + p.sha + " " + e);
                // Waits 1, 2, 3 and then 4 seconds; an interrupt from shutdownNow during the sleep
                // ends the method with InterruptedException.
                Thread.sleep(deneme * 1000L);
                continue;
            }
            byte[] ham = new byte[(int) p.boyut];
            // A zero-length chunk skips decompression; otherwise Zstd.ac's returned count must
            // equal boyut exactly.
            int n = p.boyut == 0 ? 0 : Zstd.ac(z, z.length, ham);
            if (n != p.boyut || !sha256(ham, n).equals(p.sha)) {
                // Dogrulanmayan veri diske yazilmaz; yeniden denenir.
                islenen.addAndGet(-sayac.get());
                son = new IOException("Parca dogrulanamadi (sha256): " + p.sha);
                gunluk("PARCA DOGRULANAMADI (deneme " + deneme + "): " + p.sha);
                continue;
            }
            // Ilerlemeyi parcanin sikistirilmis boyutuna esitle.
            islenen.addAndGet(p.zboyut - sayac.get());
            File hedef = parcaYolu(p.sha);
            hedef.getParentFile().mkdirs();
            // Thread'e ozgu gecici dosya adi.
            File gecici = new File(hedef.getPath() + "." + Thread.currentThread().getId() + ".part");
            // Bytes go to a temporary file first, so a partial write never appears under the final
            // chunk name.
            try (FileOutputStream o = new FileOutputStream(gecici)) {
                o.write(ham, 0, n);
            }
            // If the rename fails but a chunk of the right length is already in place, that copy
            // is accepted.
            if (!gecici.renameTo(hedef)) {
                sessizSil(gecici);
                if (!onbellekte(p))
                    throw new Hata(Hata.YAZMA, "Parça kaydedilemedi: " + p.sha, null);
            }
            return;
        }
        // Verification failures are told apart from network failures by the message prefix set
        // above. The two texts must stay in step.
        if (son != null && son.getMessage() != null
                && son.getMessage().startsWith("Parca dogrulanamadi"))
            throw new Hata(Hata.DOGRULAMA,
                    "İndirilen dosya parçası doğrulanamadı (sha256). Bağlantınızı kontrol edip tekrar deneyin.", son);
        throw new Hata(Hata.SUNUCU_YOK, "İndirme sırasında güncelleme sunucusuyla bağlantı kesildi.", son);
    }

    /**
     * Parcalari sirayla dosya sha256'sini hesaplayarak tmp'ye akitir; dosya adinin hash'li .tmp'sine
     * yazar, tamami denetlenince {@link File#renameTo} ile yerine konur.
     */
    private void birlestir(Manifest.Dosya f, List<Kaynak> kaynaklar) throws Hata {
        File hedef = new File(kok, f.yol);
        // The temporary name comes from the lower-cased path's sha, first 24 hex characters, so
        // each target always uses the same tmp file and a leftover one is overwritten.
        File gecici = new File(tmpDir,
                sha256(f.yol.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))
                        .substring(0, 24) + ".tmp");
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            RandomAccessFile eskiFs = null;
            try {
                try (FileOutputStream cikis = new FileOutputStream(gecici)) {
                    byte[] tampon = null;
                    for (Kaynak k : kaynaklar) {
                        iptalKontrol();
                        int uz = (int) k.parca.boyut;
                        byte[] veri;
                        if (k.eskiDosya != null) {
                            // Every copy entry in one plan points at the same target file, so one
                            // lazily opened reader serves them all.
                            if (eskiFs == null) eskiFs = new RandomAccessFile(k.eskiDosya, "r");
                            // The buffer only grows, so the largest copied chunk decides its size.
                            if (tampon == null || tampon.length < uz) tampon = new byte[uz];
                            eskiFs.seek(k.eskiOfset);
                            // The old file is still intact at this point because the new content
                            // goes to the tmp file.
                            if (oku(eskiFs, tampon, uz) != uz)
                                throw new IOException("mevcut dosya okunurken kisa kaldi");
                            veri = tampon;
                        } else {
                            // A downloaded chunk is read whole from the cache, which holds it
                            // decompressed.
                            veri = oku(parcaYolu(k.parca.sha));
                            if (veri.length != uz)
                                throw new IOException("parca boyu farkli: " + k.parca.sha);
                        }
                        cikis.write(veri, 0, uz);
                        md.update(veri, 0, uz);
                    }
                    cikis.flush();
                    // Synced before the rename, so the file that replaces the old one has its data
                    // on disk.
                    cikis.getFD().sync();
                }
            } catch (Throwable t) {
                // Yazma yarida kalirsa mevcut dosya da kapatilir.
                if (eskiFs != null) eskiFs.close();
                throw t;
            }
            if (eskiFs != null) eskiFs.close();
            // The digest covered the same bytes that were written, in order, so it is the sha256
            // of the whole new file.
            String hesap = hex(md.digest());
            if (!hesap.equals(f.sha)) {
                sessizSil(gecici);
                // Bu dosyanin indirilmis parcalarini sil ki sonraki denemede yeniden indirilsin.
                for (Kaynak k : kaynaklar) {
                    // Only downloaded chunks are removed; chunks copied from the old file are not
                    // in the cache.
                    if (k.eskiDosya == null) sessizSil(parcaYolu(k.parca.sha));
                }
                throw new Hata(Hata.DOGRULAMA,
                        "Birleştirilen dosya doğrulanamadı: " + f.yol + ". Tekrar deneyin.", null);
            }
            File ust = hedef.getParentFile();
            if (ust != null && !ust.isDirectory() && !ust.mkdirs())
                throw new IOException("klasor olusturulamadi: " + ust);
            // If the first rename fails, the existing target is deleted and the rename tried once
            // more; failing both is reported as an error.
            if (!gecici.renameTo(hedef)
                    && (hedef.exists() && !hedef.delete() || !gecici.renameTo(hedef)))
                throw new IOException("yerine konamadi: " + f.yol);
            // Records the hash with the new file's size and mtime, so the next quick check accepts
            // it without hashing.
            durum.isle(f.yol, hedef, f.sha);
            gunluk("yazildi: " + f.yol + " (" + f.boyut + " bayt)");
        } catch (Hata e) {
            sessizSil(gecici);
            throw e;
        } catch (Exception e) {
            sessizSil(gecici);
            String msg = String.valueOf(e.getMessage());
            // A full disk is recognised from the exception message text and reported as DISK
            // rather than YAZMA.
            if (msg.contains("ENOSPC") || msg.contains("No space"))
                throw new Hata(Hata.DISK, "Cihazda yeterli boş alan yok. Biraz yer açıp tekrar deneyin.", e);
            throw new Hata(Hata.YAZMA, "Dosya yazılamadı: " + f.yol + " (" + msg + ")", e);
        }
    }

    // -----------------------------------------------------------------------------------
    // Ag ve yardimcilar
    // -----------------------------------------------------------------------------------

    /**
     * Yonlendirmeli indirme; {@code sayac} verilirse okunan baytlar ona ve ilerlemeye eklenir.
     * En fazla {@code enFazla} bayt.
     */
    byte[] al(String url, int baglMs, int okuMs, int enFazla, AtomicLong sayac)
            throws IOException {
        // Fetches the whole body into memory. Responses 404 and 410 become FileNotFoundException,
        // other non-200 codes IOException. Size is capped by enFazla both up front and while
        // reading, and cancellation aborts with IOException.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(baglMs);
            c.setReadTimeout(okuMs);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(true);
            // Identity encoding keeps the response body equal to Content-Length, which the checks
            // below compare against.
            c.setRequestProperty("Accept-Encoding", "identity");
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("User-Agent", "TheMetin2-Android/1");
            int kod = c.getResponseCode();
            // parcaIndir relies on this type to tell a missing chunk from a passing network error.
            if (kod == 404 || kod == 410) throw new FileNotFoundException(url);
            if (kod != 200) throw new IOException("HTTP " + kod + " " + url);
            long uz = c.getContentLengthLong();
            // An unknown length (-1) passes here. The limit is then enforced while reading.
            if (uz > enFazla) throw new IOException("cevap cok buyuk: " + uz);
            // The buffer is presized from the known length, or 64 KiB when the length is unknown.
            ByteArrayOutputStream o = new ByteArrayOutputStream(uz > 0 ? (int) uz : 64 * 1024);
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[64 * 1024];
                int n;
                while ((n = in.read(b)) > 0) {
                    o.write(b, 0, n);
                    if (o.size() > enFazla) throw new IOException("cevap cok buyuk");
                    if (sayac != null) {
                        sayac.addAndGet(n);
                        // Only downloads with a sayac move the shared progress, so manifest
                        // fetches do not.
                        islenen.addAndGet(n);
                    }
                    if (iptal.get()) throw new IOException("iptal");
                }
            }
            // A body shorter or longer than the announced length is rejected.
            if (uz >= 0 && o.size() != uz) throw new IOException("eksik cevap " + o.size() + "/" + uz);
            return o.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    static String sha256(byte[] b) {
        return sha256(b, b.length);
    }

    /**
     * Hashes the first n bytes of b; a missing SHA-256 algorithm becomes an unchecked exception.
     */
    static String sha256(byte[] b, int n) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(b, 0, n);
            return hex(md.digest());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Streams the file in 1 MiB reads; progress is set to taban plus the bytes read so far, so a
     * multi-file total can be shown.
     */
    static String dosyaSha256(File f, AtomicLong ilerleme, long taban) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (FileInputStream in = new FileInputStream(f)) {
                byte[] b = new byte[1 << 20];
                int n;
                long top = 0;
                while ((n = in.read(b)) > 0) {
                    md.update(b, 0, n);
                    top += n;
                    if (ilerleme != null) ilerleme.set(taban + top);
                }
            }
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Lower-case hex, two characters per byte. The & 15 mask drops sign extension, so byte -1
     * gives "ff".
     */
    static String hex(byte[] b) {
        char[] h = "0123456789abcdef".toCharArray();
        char[] o = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            o[i * 2] = h[(b[i] >> 4) & 15];
            o[i * 2 + 1] = h[b[i] & 15];
        }
        return new String(o);
    }

    static byte[] oku(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            // The initial capacity follows the file length but is at least 16 bytes.
            ByteArrayOutputStream o = new ByteArrayOutputStream((int) Math.max(16, f.length()));
            byte[] b = new byte[64 * 1024];
            int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            return o.toByteArray();
        }
    }

    /**
     * Writes to a ".yeni" sibling, syncs, then renames over the target, so readers see either the
     * old or the whole new content.
     */
    static void atomikYaz(File f, byte[] veri) throws IOException {
        File g = new File(f.getPath() + ".yeni");
        try (FileOutputStream o = new FileOutputStream(g)) {
            o.write(veri);
            o.flush();
            o.getFD().sync();
        }
        if (!g.renameTo(f)) throw new IOException("yazilamadi: " + f);
    }

    static void sessizSil(File f) {
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /**
     * Deletes children first, depth first, because a directory can only be removed once empty.
     */
    static void silAgac(File f) {
        if (f == null || !f.exists()) return;
        File[] c = f.listFiles();
        if (c != null) for (File x : c) silAgac(x);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /**
     * Uses 1024-based units and Turkish number formatting, for example 1572864 gives "1,5 MB" and
     * 1536 gives "2 KB".
     */
    static String boyutMetni(long n) {
        if (n < 1024) return n + " B";
        if (n < 1024 * 1024) return String.format(new Locale("tr"), "%.0f KB", n / 1024.0);
        if (n < 1024L * 1024 * 1024)
            return String.format(new Locale("tr"), "%.1f MB", n / (1024.0 * 1024));
        return String.format(new Locale("tr"), "%.2f GB", n / (1024.0 * 1024 * 1024));
    }

    // -----------------------------------------------------------------------------------
    // yerel durum dosyasi — kurulu surum + (boyut, zaman → sha) onbellegi
    // -----------------------------------------------------------------------------------

    static final class Durum {
        /**
         * -1 means no installed version is known, which also makes yerelSunucu return null.
         */
        long surum = -1;
        /**
         * Both maps are keyed by manifest path; boyutZaman holds size and modification time as a
         * two-element array.
         */
        final Map<String, long[]> boyutZaman = new HashMap<>();
        final Map<String, String> sha = new HashMap<>();
        private final File dosya;

        Durum(File dosya) {
            this.dosya = dosya;
            try {
                if (!dosya.exists()) return;
                JSONObject j = new JSONObject(new String(oku(dosya), StandardCharsets.UTF_8));
                surum = j.optLong("surum", -1);
                JSONObject d = j.optJSONObject("dosyalar");
                if (d == null) return;
                Iterator<String> it = d.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    JSONObject f = d.getJSONObject(k);
                    // Each entry in durum.json is an object with boyut, zaman and sha under its
                    // path.
                    boyutZaman.put(k, new long[]{f.optLong("boyut"), f.optLong("zaman")});
                    sha.put(k, f.optString("sha"));
                }
            } catch (Exception e) {
                // Okunamayan durum dosyasi sifirlanir; dosyalar yeniden dogrulanir.
                Log.w(TAG, "durum.json okunamadi, yeniden olusturulacak: " + e);
                surum = -1;
                boyutZaman.clear();
                sha.clear();
            }
        }

        /**
         * Must be called with the file in its final place, since its current size and mtime become
         * the cache key.
         */
        synchronized void isle(String yol, File f, String s) {
            boyutZaman.put(yol, new long[]{f.length(), f.lastModified()});
            sha.put(yol, s);
        }

        synchronized void sil(String yol) {
            boyutZaman.remove(yol);
            sha.remove(yol);
        }

        /**
         * A changed size or modification time makes the stored hash unusable and null is returned.
         */
        synchronized String kayitliSha(String yol, File f) {
            long[] bz = boyutZaman.get(yol);
            if (bz == null || bz[0] != f.length() || bz[1] != f.lastModified()) return null;
            return sha.get(yol);
        }

        /**
         * Builds the JSON from boyutZaman and writes it atomically; methods are synchronized
         * because worker progress and assembly can touch durum from different call paths.
         */
        synchronized void kaydet() throws IOException {
            try {
                JSONObject d = new JSONObject();
                for (Map.Entry<String, long[]> e : boyutZaman.entrySet()) {
                    JSONObject f = new JSONObject();
                    f.put("boyut", e.getValue()[0]);
                    f.put("zaman", e.getValue()[1]);
                    f.put("sha", sha.get(e.getKey()));
                    d.put(e.getKey(), f);
                }
                JSONObject j = new JSONObject();
                j.put("surum", surum);
                j.put("dosyalar", d);
                atomikYaz(dosya, j.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    static final class Hata extends Exception {
        /**
         * Error kinds carried in tur, letting a caller choose a reaction without parsing the
         * message.
         */
        static final int SUNUCU_YOK = 1, IMZA = 2, DOGRULAMA = 3, DISK = 4, IPTAL = 5, YAZMA = 6;
        final int tur;

        Hata(int tur, String mesaj, Throwable sebep) {
            super(mesaj, sebep);
            this.tur = tur;
        }
    }
}
