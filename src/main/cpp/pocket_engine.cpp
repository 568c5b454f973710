// Pocket native engine (see pocket_engine.h). Only +,-,*,/ and rounding on doubles, no
// contraction to FMA, so every IEEE-754 platform gives bit-identical results.
#include "pocket_engine.h"

#include <openssl/evp.h>

#include <cctype>
#include <cmath>
#include <cstdint>
#include <cstdio>
#include <cstring>
#include <locale>
#include <sstream>
#include <stdexcept>

#ifdef __clang__
#pragma STDC FP_CONTRACT OFF
#endif

namespace pocket {

bool validSettings(int ema, int feeBps) { return ema >= 3 && ema <= 55 && feeBps >= 0 && feeBps <= 100; }

std::vector<Bar> fixtureBars() {
  // Trend + two triangle waves (periods 64 and 30 bars) + small LCG noise, rounded to cents.
  auto tri = [](int i, int p) { return 4.0 * std::fabs((i % p) / double(p) - 0.5) - 1.0; };
  std::vector<Bar> bars;
  uint32_t seed = 20240101u;
  char ts[32];
  for (int i = 0; i < kFixtureBars; ++i) {
    seed = seed * 1664525u + 1013904223u;
    double noise = ((seed >> 8) % 2001u) / 1000.0 - 1.0;
    double x = 100.0 + 0.04 * i + 7.0 * tri(i, 64) + 1.5 * tri(i + 5, 30) + 0.6 * noise;
    std::snprintf(ts, sizeof ts, "2024-01-%02dT%02d:00:00Z", 1 + i / 24, i % 24);
    bars.push_back({ts, std::round(x * 100.0) / 100.0});
  }
  return bars;
}

static double emaAt(const std::vector<Bar>& b, int t, int n) {
  // Window reseeded: runs over c[t-n+1..t] only, seeded with c[t-n+1].
  double a = 2.0 / (n + 1), e = b[t - n + 1].close;
  for (int k = t - n + 2; k <= t; ++k) e = e + a * (b[k].close - e);
  return e;
}

Run run(const std::vector<Bar>& bars, int ema, int feeBps, const std::string& datasetSha, bool buyHold) {
  Run r;
  const int n = int(bars.size());
  const double f = feeBps / 10000.0;
  double eq = kCapital, units = 0, entryEq = 0;
  bool in = false;
  int entry = 0, cash = 0;
  r.equity.assign(n, kCapital);
  auto sell = [&](int t, const char* reason) {
    eq = units * bars[t].close * (1.0 - f);
    r.trades.push_back({entry, t, bars[entry].close, bars[t].close, (eq / entryEq - 1.0) * 100.0, reason});
    in = false;
  };
  for (int t = kEvalStart; t < n; ++t) {
    const double c = bars[t].close;
    const bool last = t == n - 1, signal = buyHold || c > emaAt(bars, t, ema);
    if (in && !signal) {
      sell(t, "close_below_ema");
    } else if (!in && signal && !last) {
      entry = t, entryEq = eq, units = eq * (1.0 - f) / c, in = true;
    }
    if (!in) ++cash;  // state after the signal decision
    if (in && last) sell(t, "final_close");
    r.equity[t] = in ? units * c : eq;
  }
  double peak = r.equity[0];
  for (double v : r.equity) {
    if (v > peak) peak = v;
    if ((peak - v) / peak * 100.0 > r.maxDrawdownPct) r.maxDrawdownPct = (peak - v) / peak * 100.0;
  }
  r.equityFinal = r.equity.back();
  r.pnlPct = (r.equityFinal / kCapital - 1.0) * 100.0;
  r.cashTimePct = cash * 100.0 / (n - kEvalStart);
  r.requestSha256 = requestSha256(datasetSha, ema, feeBps, buyHold ? "buy_hold" : "strategy");
  return r;
}

std::string sha256Hex(const std::string& bytes) {
  unsigned char md[EVP_MAX_MD_SIZE];
  unsigned int len = 0;
  if (!EVP_Digest(bytes.data(), bytes.size(), md, &len, EVP_sha256(), nullptr)) throw std::runtime_error("sha256");
  static const char* hex = "0123456789abcdef";
  std::string s;
  for (unsigned i = 0; i < len; ++i) s += hex[md[i] >> 4], s += hex[md[i] & 15];
  return s;
}

std::string datasetSha256(const std::vector<Bar>& bars) {
  // Canonical form: "<timestamp>,<16 hex digits of the close's IEEE-754 bits>\n" per bar
  // (locale-free; "100" and "100.0" give the same bits).
  std::string s = "lorlenex.pocket_bars.v1\n";
  for (const Bar& b : bars) {
    uint64_t u;
    std::memcpy(&u, &b.close, 8);
    char h[17];
    std::snprintf(h, sizeof h, "%016llx", (unsigned long long)u);
    s += b.ts + "," + h + "\n";
  }
  return sha256Hex(s);
}

std::string requestSha256(const std::string& datasetSha, int ema, int feeBps, const std::string& kind) {
  return sha256Hex("lorlenex.pocket_request.v1\ndataset=" + datasetSha + "\nrun=" + kind +
                   "\nemaPeriod=" + std::to_string(ema) + "\nfeeBps=" + std::to_string(feeBps) + "\n");
}

static std::string trim(const std::string& s) {
  size_t a = s.find_first_not_of(" \t\r"), b = s.find_last_not_of(" \t\r");
  std::string t = a == std::string::npos ? "" : s.substr(a, b - a + 1);
  if (t.size() >= 2 && t.front() == '"' && t.back() == '"') t = t.substr(1, t.size() - 2);
  return t;
}

static bool number(const std::string& s, double& v) {
  // Strict, locale-free: decimal digits, sign, point, exponent only, whole field consumed, finite.
  if (s.empty() || s.find_first_not_of("0123456789+-.eE") != std::string::npos) return false;
  std::istringstream in(s);
  in.imbue(std::locale::classic());
  in >> v;
  return !in.fail() && in.peek() == EOF && std::isfinite(v);
}

bool parseCsv(const std::string& text, std::vector<Bar>& bars, CsvError& err) {
  size_t pos = text.compare(0, 3, "\xEF\xBB\xBF") == 0 ? 3 : 0;
  long line = 0;
  int tsCol = -1, closeCol = -1;
  bool prevNum = false;
  double prevVal = 0;
  auto fail = [&](long l, const char* m) { err = {l, m}; return false; };
  while (pos <= text.size()) {
    size_t end = text.find('\n', pos);
    if (end == std::string::npos) end = text.size();
    const std::string row = text.substr(pos, end - pos);
    pos = end + 1, ++line;
    if (row.find_first_not_of(" \t\r") == std::string::npos) continue;  // blank line
    std::vector<std::string> f;
    for (size_t a = 0;;) {
      size_t b = row.find(',', a);
      f.push_back(trim(row.substr(a, b == std::string::npos ? std::string::npos : b - a)));
      if (b == std::string::npos) break;
      a = b + 1;
    }
    if (tsCol < 0) {  // header
      for (int i = int(f.size()) - 1; i >= 0; --i) {
        std::string k = f[i];
        for (char& ch : k) ch = char(std::tolower((unsigned char)ch));
        if (k == "timestamp") tsCol = i;
        if (k == "close") closeCol = i;
      }
      if (tsCol < 0 || closeCol < 0) return fail(line, "En-tête attendu : timestamp et close.");
      continue;
    }
    Bar b{int(f.size()) > tsCol ? f[tsCol] : "", 0};
    double tv = 0;
    const bool num = number(b.ts, tv);
    if (b.ts.empty()) return fail(line, "Horodatage manquant.");
    if (int(f.size()) <= closeCol || f[closeCol].empty()) return fail(line, "Clôture manquante.");
    if (!number(f[closeCol], b.close)) return fail(line, "Clôture non numérique.");
    if (b.close <= 0) return fail(line, "Clôture non positive.");
    if (!bars.empty() && !(num && prevNum ? tv > prevVal : b.ts > bars.back().ts))
      return fail(line, "Horodatage non croissant.");
    prevNum = num, prevVal = tv;
    bars.push_back(std::move(b));
  }
  if (tsCol < 0) return fail(1, "En-tête attendu : timestamp et close.");
  if (bars.size() < 60) return fail(0, "Trop peu de barres : 60 au minimum.");
  if (bars.size() > 5000) return fail(0, "Trop de barres : 5000 au maximum.");
  return true;
}

}  // namespace pocket
