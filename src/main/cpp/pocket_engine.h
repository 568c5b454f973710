// Pocket native engine: fixture bars, window-reseeded EMA, long-or-cash backtest, buy-and-hold,
// metrics, CSV parsing and SHA-256 hashes. Plain C++17 + OpenSSL; no JNI or JSON here.
#pragma once
#include <string>
#include <vector>

namespace pocket {

constexpr int kEvalStart = 55;
constexpr int kFixtureBars = 240;
constexpr double kCapital = 10000.0;

struct Bar { std::string ts; double close; };
struct Trade { int entryIndex, exitIndex; double entryPrice, exitPrice, pnlPct; std::string reason; };

struct Run {
  std::vector<double> equity;  // one value per bar, capital before kEvalStart
  std::vector<Trade> trades;   // closed long trades
  double equityFinal = 0, pnlPct = 0, maxDrawdownPct = 0, cashTimePct = 0;
  std::string requestSha256;
};

struct CsvError { long line; std::string message; };  // line 0 means "no line"

bool validSettings(int ema, int feeBps);  // EMA 3..55, fee 0..100 bps
std::vector<Bar> fixtureBars();           // 240 fixed synthetic hourly bars
// buyHold=false: long while close > EMA(ema), else cash; buyHold=true: one trade 55 -> last.
Run run(const std::vector<Bar>& bars, int ema, int feeBps, const std::string& datasetSha, bool buyHold);
std::string sha256Hex(const std::string& bytes);
std::string datasetSha256(const std::vector<Bar>& bars);
std::string requestSha256(const std::string& datasetSha, int ema, int feeBps, const std::string& kind);
// UTF-8 CSV text -> bars (60..5000). On failure fills err and returns false.
bool parseCsv(const std::string& text, std::vector<Bar>& bars, CsvError& err);

}  // namespace pocket
