package com.solvovio.pasajero;

public final class R {
    private R() {}

    public static final class array {
        private array() {}
        public static int localidades = 2131427328;
    }

    public static final class drawable {
        private drawable() {}
        public static int marker_fin = 2130968592;
        public static int marker_inicio = 2130968593;
        public static int solvovio_app_mark = 2130968620;
        public static int solvovio_wordmark = 2130968621;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296259;
    }

    public static final class style {
        private style() {}
        public static int Theme_SolvoVio = 2131361802;
    }
}
