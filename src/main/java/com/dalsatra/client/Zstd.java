package com.dalsatra.client;

/** zstd-jni uzerinden parca acma. */
final class Zstd {
    /** z'nin ilk n baytini out'a acar; yazilan bayt sayisi, bozuk veride negatif. */
    static int ac(byte[] z, int n, byte[] out) {
        try {
            long r = com.github.luben.zstd.Zstd.decompressByteArray(out, 0, out.length, z, 0, n);
            return com.github.luben.zstd.Zstd.isError(r) ? -1 : (int) r;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
