package com.synevia.android;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int game_icon = 0x7f040004;
    }
}
