package io.lorlenex.pocket.prototype;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_pocket = 0x7f040006;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080002;
        public static int audit_saved = 0x7f080003;
        public static int audit_unavailable = 0x7f080004;
        public static int cancel_run = 0x7f08000c;
        public static int cancelled_note = 0x7f08000e;
        public static int chart_title = 0x7f080010;
        public static int close_label = 0x7f080013;
        public static int comparison_fields = 0x7f080015;
        public static int comparison_match = 0x7f080016;
        public static int comparison_mismatch = 0x7f080017;
        public static int comparison_title = 0x7f080018;
        public static int metrics_title = 0x7f080067;
        public static int platform = 0x7f08006e;
        public static int prototype = 0x7f080071;
        public static int replay_label = 0x7f080076;
        public static int run_fixture = 0x7f080078;
        public static int simulation_notice = 0x7f08007c;
        public static int status_cancelled = 0x7f080081;
        public static int status_completed = 0x7f080083;
        public static int status_error = 0x7f080084;
        public static int status_idle = 0x7f080085;
        public static int status_running = 0x7f080086;
        public static int trades_title = 0x7f080091;
        public static int cancel_waiting_note = 0x7f08000d;
        public static int close_at_bar = 0x7f080011;
        public static int chart_accessibility = 0x7f08000f;
        public static int details_title = 0x7f08001e;
        public static int details_expanded = 0x7f08001d;
        public static int details_collapsed = 0x7f08001c;
        public static int dataset_hash = 0x7f080019;
        public static int engine_hash = 0x7f080022;
        public static int request_hash = 0x7f080077;
        public static int adapter_hash = 0x7f080000;
        public static int fixture_title = 0x7f08002b;
        public static int drawdown = 0x7f08001f;
        public static int elapsed = 0x7f080021;
        public static int equity_at_bar = 0x7f080023;
        public static int equity_final = 0x7f080024;
        public static int equity_label = 0x7f080025;
        public static int error_code = 0x7f080026;
        public static int evaluation_start = 0x7f080027;
        public static int fixture_id = 0x7f080028;
        public static int fixture_rule = 0x7f080029;
        public static int fixture_summary = 0x7f08002a;
        public static int pnl = 0x7f08006f;
        public static int side_long = 0x7f08007a;
        public static int side_short = 0x7f08007b;
        public static int previous_bar = 0x7f080070;
        public static int trade_reason = 0x7f08008f;
        public static int trade_title = 0x7f080090;
        public static int trade_count = 0x7f08008c;
        public static int status_cancelled_waiting = 0x7f080082;
        public static int next_bar = 0x7f080069;
        public static int no_account = 0x7f08006a;
        public static int no_trades = 0x7f08006b;
        public static int percent = 0x7f08006d;
        public static int range_units = 0x7f080074;
        public static int replay_index = 0x7f080075;
        public static int trade_entry = 0x7f08008d;
        public static int trade_exit = 0x7f08008e;
        public static int units = 0x7f080092;
        private string() {}
    }

    public static final class style {
        public static int Theme_PocketLab = 0x7f09000a;
        private style() {}
    }
}
