package io.github.zenvitia.carwithenhance;

/**
 * 手写的最小 R 类：仅含一个资源（scope 字符串数组）。
 */
public final class R {
    private R() {}

    public static final class array {
        private array() {}
        public static int carwith_scope = 0x7f010000;
    }
}
