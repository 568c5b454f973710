// Pocket JNI adapter: three JNI entry points (NativeBridge.runFixture, CsvResearchBridge.runScenario,
// CsvNativeBridge.runCsv), JSON in/out with nlohmann/json, fixture-vs-PC-reference comparison.
#include <jni.h>
#include <sys/utsname.h>

#include <algorithm>
#include <chrono>
#include <cmath>
#include <nlohmann/json.hpp>

#include "pocket_engine.h"

#if !defined(POCKET_ENGINE_SHA256) || !defined(POCKET_ADAPTER_SHA256)
#error "Build with tools/build-native.sh (defines POCKET_ENGINE_SHA256 and POCKET_ADAPTER_SHA256)"
#endif

using json = nlohmann::json;
using namespace pocket;

static const char* kFixtureSchema = "lorlenex.pocket_fixture_run.v2";
static const char* kCsvSchema = "lorlenex.pocket_csv_run.v1";
static const char* kFixtureId = "pocket_ema_cash_v2";

// jstring -> UTF-8 bytes exactly as Java's String.getBytes(UTF_8) (unpaired surrogate -> '?').
static std::string utf8(JNIEnv* env, jstring s) {
  std::string out;
  if (!s) return out;
  std::vector<jchar> u(env->GetStringLength(s));
  env->GetStringRegion(s, 0, jsize(u.size()), u.data());
  for (size_t i = 0; i < u.size(); ++i) {
    uint32_t c = u[i];
    if (c >= 0xD800 && c <= 0xDFFF) {
      if (c <= 0xDBFF && i + 1 < u.size() && u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF)
        c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
      else
        c = '?';
    }
    if (c < 0x80) out += char(c);
    else if (c < 0x800) out += char(0xC0 | c >> 6), out += char(0x80 | (c & 63));
    else if (c < 0x10000) out += char(0xE0 | c >> 12), out += char(0x80 | (c >> 6 & 63)), out += char(0x80 | (c & 63));
    else out += char(0xF0 | c >> 18), out += char(0x80 | (c >> 12 & 63)), out += char(0x80 | (c >> 6 & 63)), out += char(0x80 | (c & 63));
  }
  return out;
}

static jstring out(JNIEnv* env, const json& j) {  // pure ASCII, so NewStringUTF is safe
  return env->NewStringUTF(j.dump(-1, ' ', true, json::error_handler_t::replace).c_str());
}

static json metrics(const Run& r) {
  return {{"equityFinal", r.equityFinal}, {"pnlPct", r.pnlPct}, {"maxDrawdownPct", r.maxDrawdownPct},
          {"trades", r.trades.size()}};
}

static json tradeLog(const Run& r) {
  json a = json::array();
  for (const Trade& t : r.trades)
    a.push_back({{"side", "long"}, {"entryIndex", t.entryIndex}, {"exitIndex", t.exitIndex}, {"entryPrice", t.entryPrice},
                 {"exitPrice", t.exitPrice}, {"pnlPct", t.pnlPct}, {"reason", t.reason}});
  return a;
}

static bool finite(const Run& r) {
  return std::all_of(r.equity.begin(), r.equity.end(), [](double v) { return std::isfinite(v); }) &&
         std::isfinite(r.pnlPct) && std::isfinite(r.maxDrawdownPct);
}

// The four runs of one setting and the figures checked against the PC reference.
struct Figures {
  Run s, b, s0, b0;  // strategy, buy-and-hold, and both without fees
  json fig;
};

static Figures compute(const std::vector<Bar>& bars, const std::string& ds, int ema, int fee) {
  Figures x{run(bars, ema, fee, ds, false), run(bars, ema, fee, ds, true), run(bars, ema, 0, ds, false),
            run(bars, ema, 0, ds, true), {}};
  x.fig = {{"metrics", metrics(x.s)},
           {"tradeLog", tradeLog(x.s)},
           {"buyHold", {{"metrics", metrics(x.b)}}},
           {"costs",
            {{"strategyNoFeeEquityFinal", x.s0.equityFinal},
             {"strategyEquityReduction", x.s0.equityFinal - x.s.equityFinal},
             {"buyHoldNoFeeEquityFinal", x.b0.equityFinal},
             {"buyHoldEquityReduction", x.b0.equityFinal - x.b.equityFinal}}},
           {"equityVsBuyHold", x.s.equityFinal - x.b.equityFinal}};
  return x;
}

// Walks our figures; a missing or ill-typed reference field throws json::exception.
static void compare(const json& mine, const json& ref, const std::string& path, std::vector<std::string>& bad, int& n) {
  if (mine.is_object()) {
    for (auto& it : mine.items()) compare(it.value(), ref.at(it.key()), path.empty() ? it.key() : path + "." + it.key(), bad, n);
    return;
  }
  ++n;
  bool ok;
  if (mine.is_array()) {
    (void)ref.get_ref<const json::array_t&>();  // throws unless an array
    if (!(ok = ref.size() == mine.size())) bad.push_back(path + ".length");
    for (size_t i = 0; i < std::min(ref.size(), mine.size()); ++i)
      compare(mine[i], ref[i], path + "[" + std::to_string(i) + "]", bad, n);
    return;
  } else if (mine.is_string()) {
    ok = ref.get<std::string>() == mine.get<std::string>();
  } else if (mine.is_number_integer()) {
    ok = ref.get<double>() == mine.get<double>();
  } else {
    double a = mine.get<double>(), r = ref.get<double>();
    ok = std::fabs(a - r) <= std::max(1e-10, 1e-12 * std::fabs(r));
  }
  if (!ok) bad.push_back(path);
}

static json fixtureError(const char* code, const char* message) {
  return {{"schema", kFixtureSchema}, {"status", "error"}, {"errorCode", code}, {"message", message}};
}

static json runFixture(const std::string& referenceText, int ema, int fee) {
  if (!validSettings(ema, fee)) return fixtureError("SETTINGS_INVALID", "Réglages hors limites : EMA 3 à 55, frais 0 à 100 pb.");
  const auto start = std::chrono::steady_clock::now();
  const std::vector<Bar> bars = fixtureBars();
  const std::string ds = datasetSha256(bars);
  const json* entry = nullptr;
  json ref;
  Figures x;
  std::vector<std::string> bad;
  int checked = 0;
  try {
    ref = json::parse(referenceText);
    if (ref.at("schema") != "lorlenex.pocket_pc_reference.v1" || ref.at("fixtureId") != kFixtureId ||
        ref.at("datasetSha256") != ds)
      return fixtureError("REFERENCE_UNREADABLE", "Référence PC illisible ou d'une autre expérience.");
    for (const json& r : ref.at("runs"))
      if (r.at("emaPeriod") == ema && r.at("feeBps") == fee) entry = &r;
    if (!entry) return fixtureError("REFERENCE_SETTINGS_MISSING", "La référence PC ne contient pas ces réglages.");
    x = compute(bars, ds, ema, fee);
    compare(x.fig, *entry, "", bad, checked);
  } catch (const json::exception&) {
    return fixtureError("REFERENCE_UNREADABLE", "Référence PC illisible ou d'une autre expérience.");
  }
  json closes = json::array();
  for (const Bar& b : bars) closes.push_back(b.close);
  json costs = x.fig["costs"];
  costs["strategyNoFeeRequestSha256"] = x.s0.requestSha256;
  costs["buyHoldNoFeeRequestSha256"] = x.b0.requestSha256;
  const long long micros =
      std::chrono::duration_cast<std::chrono::microseconds>(std::chrono::steady_clock::now() - start).count();
  utsname u{};
  std::string platform = uname(&u) == 0 ? std::string(u.sysname) + " " + u.machine : "inconnue";
  return {{"schema", kFixtureSchema},
          {"status", "completed"},
          {"fixture",
           {{"id", kFixtureId}, {"synthetic", true}, {"bars", bars.size()}, {"feeBps", fee}, {"capital", kCapital},
            {"timeframe", "1h"}, {"emaPeriod", ema}, {"evaluationStart", kEvalStart}}},
          {"identity",
           {{"engineSourceSha256", POCKET_ENGINE_SHA256}, {"adapterSourceSha256", POCKET_ADAPTER_SHA256},
            {"datasetSha256", ds}, {"requestSha256", x.s.requestSha256}}},
          {"metrics", x.fig["metrics"]},
          {"chart", {{"equity", x.s.equity}, {"close", closes}}},
          {"tradeLog", x.fig["tradeLog"]},
          {"buyHold",
           {{"metrics", x.fig["buyHold"]["metrics"]}, {"equity", x.b.equity}, {"tradeLog", tradeLog(x.b)},
            {"requestSha256", x.b.requestSha256}}},
          {"costs", costs},
          {"comparison",
           {{"mismatches", bad}, {"matches", bad.empty()}, {"checkedFields", checked}, {"absoluteTolerance", 1e-10},
            {"relativeTolerance", 1e-12}}},
          {"elapsedMicros", std::max(0LL, micros)},
          {"platform", platform + " · JNI"},
          {"equityVsBuyHold", x.fig["equityVsBuyHold"]}};
}

static json csvError(long line, const std::string& message) {
  return {{"schema", kCsvSchema}, {"status", "error"},
          {"error", {{"line", line > 0 ? json(line) : json(nullptr)}, {"message", message}}}};
}

static json runCsv(const std::string& text, int ema, int fee) {
  if (!validSettings(ema, fee)) return csvError(0, "Réglages hors limites : EMA 3 à 55, frais 0 à 100 pb.");
  std::vector<Bar> bars;
  CsvError err{0, ""};
  if (!parseCsv(text, bars, err)) return csvError(err.line, err.message);
  const std::string ds = datasetSha256(bars);
  const Run s = run(bars, ema, fee, ds, false), b = run(bars, ema, fee, ds, true);
  if (!finite(s) || !finite(b)) return csvError(0, "Calcul impossible : valeurs extrêmes.");
  json closes = json::array();
  for (const Bar& bar : bars) closes.push_back(bar.close);
  return {{"schema", kCsvSchema},
          {"status", "completed"},
          {"dataset",
           {{"bars", bars.size()}, {"evaluationStart", kEvalStart}, {"fileSha256", sha256Hex(text)},
            {"datasetSha256", ds}, {"evaluationTimestamp", bars[kEvalStart].ts}, {"lastTimestamp", bars.back().ts}}},
          {"settings", {{"emaPeriod", ema}, {"feeBps", fee}}},
          {"strategy", {{"metrics", metrics(s)}, {"equity", s.equity}, {"requestSha256", s.requestSha256}}},
          {"buyHold", {{"metrics", metrics(b)}, {"equity", b.equity}, {"requestSha256", b.requestSha256}}},
          {"close", closes},
          {"capital", kCapital},
          {"cashEquityFinal", kCapital},
          {"isForecast", false},
          {"holdout", nullptr},
          {"engineSourceSha256", POCKET_ENGINE_SHA256},
          {"adapterSourceSha256", POCKET_ADAPTER_SHA256},
          {"exposure", {{"schema", "lorlenex.pocket_exposure.v1"}, {"cashTimePct", s.cashTimePct}}},
          {"drawdownAfterCostsPct", s.maxDrawdownPct},
          {"indicatorSemantics", "window_reseeded_ema_n_bars_not_tradingview_ta_ema"}};
}

static jstring csvEntry(JNIEnv* env, jstring csv, jint ema, jint fee) {
  try {
    return out(env, runCsv(utf8(env, csv), ema, fee));
  } catch (const std::exception&) {
    return out(env, csvError(0, "Erreur interne du moteur natif."));
  }
}

extern "C" {

JNIEXPORT jstring JNICALL Java_io_lorlenex_pocket_prototype_NativeBridge_runFixture(JNIEnv* env, jobject, jstring reference,
                                                                                   jint ema, jint fee) {
  try {
    return out(env, runFixture(utf8(env, reference), ema, fee));
  } catch (const std::exception&) {
    return out(env, fixtureError("ENGINE_FAILURE", "Erreur interne du moteur natif."));
  }
}

JNIEXPORT jstring JNICALL Java_io_lorlenex_pocket_prototype_CsvResearchBridge_runScenario(JNIEnv* env, jobject, jstring csv,
                                                                                         jint ema, jint fee) {
  return csvEntry(env, csv, ema, fee);
}

JNIEXPORT jstring JNICALL Java_io_lorlenex_pocket_prototype_CsvNativeBridge_runCsv(JNIEnv* env, jobject, jstring csv, jint ema,
                                                                                  jint fee) {
  return csvEntry(env, csv, ema, fee);
}

}  // extern "C"
