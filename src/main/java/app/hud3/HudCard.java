/*
 * Builds the five-row, three-cell text grid of one seat's HUD card from the seat's raw JSON
 * statistics and its space-separated tag summary. fromPlayer fills each stat through a chain of
 * fallbacks: hudProfile first, then dataQuality and exploitSummary, then styleMetrics, then root
 * fields and rateList entries, and last the summary tags. Because orDefault only fills empty
 * values, the earliest source always wins. fromPlayer then derives a style label if none arrived,
 * picks a tip and a confidence mark, and shapes the display strings. The static helpers turn empty
 * strings, the literal "null" and percent strings into display text, and placeholder gives a card
 * for a seat with no stats.
 */
package app.hud3;

import app.state.HudState;
import app.state.SeatState;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Card rows are five rows of three display cells; row 0 holds the name and, in its last cell, the
 * advice. The winning and losing flags come from the sign of bb/100.
 */
public final class HudCard {
	public final String[][] rows;
	public final boolean winning;
	public final boolean losing;
	public HudCard(String[][] rows, boolean winning, boolean losing) {
		this.rows = rows;
		this.winning = winning;
		this.losing = losing;
	}

	/**
	 * Shortens the nickname, merges the stats, derives the style, suggestion and mark, and packs
	 * them into rows; winning and losing follow the integer part of bb100.
	 */
	public static HudCard fromPlayer(SeatState seat) {
		String nick = "玩家";
		String fullName = seat.nickname.length() == 0 ? "玩家" : seat.nickname;
		if (fullName != null && fullName.length() != 0) {
			// Limit the name to 18 width units: ASCII counts 1, everything else 2
			StringBuilder sb = new StringBuilder();
			int units = 0;
			boolean cut = false;
			// Walks by code point so a surrogate pair counts once, as 2 units. For example, 10
			// ASCII letters followed by 5 CJK characters reach 18 units after the fourth CJK
			// character; the fifth makes 20, so the name keeps 10 letters and 4 characters plus
			// "…".
			for (int offset = 0; offset < fullName.length(); ) {
				int cp = fullName.codePointAt(offset);
				offset += Character.charCount(cp);
				units += (cp < 128) ? 1 : 2;
				if (units > 18) {
					// The "…" is added on top of the kept characters, which never exceed 18 units.
					nick = sb.length() == 0 ? "…" : sb.append("…").toString();
					cut = true;
					break;
				}
				sb.appendCodePoint(cp);
			}
			if (!cut) nick = sb.toString();
		}
		String style = "", hands = "", vpip = "", pfr = "", af = "", agg = "", defense = "";
		String threeBet = "", foldTo3Bet = "", cbRate = "", foldToBet = "", wtsd = "", bb100 = "";
		String quality = "", exploit = "", advice = "";
		String conf = "";
		String flopImg = "", turnImg = "", riverImg = "";
		String threeBetCount = "", threeBetOpps = "", foldTo3BetCount = "", foldTo3BetOpps = "";
		String callRate = "", winRate = "", aggLabel = "", defenseLabel = "", afLabel = "";
		// Marks stats that exist but fail HudState.isFresh; later this blanks the 3B and F3B cells
		// and forces the "~" mark.
		boolean staleStat = seat.statRaw.length() > 0 && !HudState.isFresh(seat.statUpdatedAt);

		if (seat.statRaw.length() > 0) {
			// Any exception in parsing is swallowed, so fields assigned before the throw keep
			// their values and the card is still built from them.
			try {
				JSONObject root = new JSONObject(seat.statRaw);
				JSONObject data = root.optJSONObject("data");
				// Accepts three shapes: {data:{...}}, {data:[{...},...]} (only the first element
				// is used), or the stats object itself.
				if (data != null) root = data;
				else {
					JSONArray dataArr = root.optJSONArray("data");
					if (dataArr != null && dataArr.length() > 0) {
						JSONObject first = dataArr.optJSONObject(0);
						if (first != null) root = first;
					}
				}
				JSONObject hud = root.optJSONObject("hudProfile");
				JSONObject styleMetrics = root.optJSONObject("styleMetrics");
				JSONObject dataQuality = root.optJSONObject("dataQuality");
				JSONObject exploitSummary = root.optJSONObject("exploitSummary");
				// hudProfile values are taken verbatim, while the styleMetrics rates below go
				// through pct, so a bare "23.5" there becomes "23.5%".
				if (hud != null) {
					style = firstNonEmpty(hud, "playerType", "styleLabel", "style");
					hands = firstNonEmpty(hud, "hands", "handCount");
					bb100 = firstNonEmpty(hud, "bb100", "bbPer100", "bigBlindPer100");
					vpip = firstNonEmpty(hud, "vpip");
					pfr = firstNonEmpty(hud, "pfr");
					threeBet = firstNonEmpty(hud, "threeBet", "threeBetRate");
					foldTo3Bet = firstNonEmpty(hud, "foldTo3Bet");
					cbRate = firstNonEmpty(hud, "cbRate");
					foldToBet = firstNonEmpty(hud, "foldToBet");
					wtsd = firstNonEmpty(hud, "wtsd", "showdownRate");
					af = firstNonEmpty(hud, "af");
					threeBetCount = firstNonEmpty(hud, "threeBetCount");
					threeBetOpps = firstNonEmpty(hud, "threeBetOpportunities");
					foldTo3BetCount = firstNonEmpty(hud, "foldTo3BetCount");
					foldTo3BetOpps = firstNonEmpty(hud, "foldTo3BetOpportunities");
					advice = firstNonEmpty(hud, "quickAdvice", "advice");
					exploit = firstNonEmpty(hud, "primaryExploit");
					quality = firstNonEmpty(hud, "qualityLabel");
					flopImg = firstNonEmpty(hud, "flopImage");
					turnImg = firstNonEmpty(hud, "turnImage");
					riverImg = firstNonEmpty(hud, "riverImage");
				}
				if (dataQuality != null) {
					// A qualityLabel from hudProfile takes precedence over the dataQuality label.
					quality = orDefault(quality, firstNonEmpty(dataQuality, "label", "text"));
					hands = orDefault(hands, firstNonEmpty(dataQuality, "hands"));
					conf = orDefault(conf, firstNonEmpty(dataQuality, "confidence"));
				}
				if (exploitSummary != null) {
					exploit = orDefault(exploit, firstNonEmpty(exploitSummary, "shortText", "summary", "display"));
					conf = orDefault(conf, firstNonEmpty(exploitSummary, "confidence"));
				}
				if (styleMetrics != null) {
					style = orDefault(style, firstNonEmpty(styleMetrics, "playerType", "styleLabel", "style"));
					hands = orDefault(hands, firstNonEmpty(styleMetrics, "hands"));
					vpip = orDefault(vpip, pct(firstNonEmpty(styleMetrics, "vpip")));
					pfr = orDefault(pfr, pct(firstNonEmpty(styleMetrics, "pfr")));
					threeBet = orDefault(threeBet, pct(firstNonEmpty(styleMetrics, "threeBet")));
					foldTo3Bet = orDefault(foldTo3Bet, pct(firstNonEmpty(styleMetrics, "foldTo3Bet")));
					cbRate = orDefault(cbRate, pct(firstNonEmpty(styleMetrics, "cbRate")));
					foldToBet = orDefault(foldToBet, pct(firstNonEmpty(styleMetrics, "foldToBet")));
					wtsd = orDefault(wtsd, pct(firstNonEmpty(styleMetrics, "wtsd", "showdownRate")));
					af = orDefault(af, firstNonEmpty(styleMetrics, "af"));
					bb100 = orDefault(bb100, firstNonEmpty(styleMetrics, "bb100", "bbPer100", "bigBlindPer100"));
					winRate = orDefault(winRate, pct(firstNonEmpty(styleMetrics, "winRate")));
					callRate = orDefault(callRate, pct(firstNonEmpty(styleMetrics, "callRate")));
					threeBetCount = orDefault(threeBetCount, firstNonEmpty(styleMetrics, "threeBetCount"));
					threeBetOpps = orDefault(threeBetOpps, firstNonEmpty(styleMetrics, "threeBetOpportunities"));
					foldTo3BetCount = orDefault(foldTo3BetCount, firstNonEmpty(styleMetrics, "foldTo3BetCount"));
					foldTo3BetOpps = orDefault(foldTo3BetOpps, firstNonEmpty(styleMetrics, "foldTo3BetOpportunities"));
					agg = orDefault(agg, pct(firstNonEmpty(styleMetrics, "agg", "aggression")));
					defense = orDefault(defense, pct(firstNonEmpty(styleMetrics, "defense")));
					aggLabel = orDefault(aggLabel, firstNonEmpty(styleMetrics, "aggressionLabel"));
					defenseLabel = orDefault(defenseLabel, firstNonEmpty(styleMetrics, "defenseLabel"));
					afLabel = orDefault(afLabel, firstNonEmpty(styleMetrics, "afLabel"));
				}
				// Root-level fields are the last JSON source; they fill only what the nested
				// objects left empty.
				style = orDefault(style, firstNonEmpty(root, "styleLabel", "playerType", "style"));
				conf = orDefault(conf, firstNonEmpty(root, "styleConfidence"));
				hands = orDefault(hands, firstNonEmpty(root, "hands", "handCount"));
				vpip = orDefault(vpip, firstNonEmpty(root, "vpip"));
				pfr = orDefault(pfr, firstNonEmpty(root, "pfr"));
				threeBet = orDefault(threeBet, firstNonEmpty(root, "threeBet", "threeBetRate"));
				// The returned array follows the parameter order, which the index assignments
				// below depend on.
				String[] rates = mergeRateList(root.optJSONArray("rateList"), hands, vpip, pfr, threeBet, foldTo3Bet, cbRate, wtsd);
				hands = rates[0]; vpip = rates[1]; pfr = rates[2]; threeBet = rates[3];
				foldTo3Bet = rates[4]; cbRate = rates[5]; wtsd = rates[6];
			} catch (Exception ignored) {
			}
		} else {
			style = ""; hands = ""; vpip = ""; pfr = ""; af = ""; agg = ""; defense = "";
			threeBet = ""; foldTo3Bet = ""; cbRate = ""; foldToBet = ""; wtsd = ""; bb100 = "";
			quality = ""; exploit = ""; advice = ""; conf = "";
			flopImg = ""; turnImg = ""; riverImg = "";
			threeBetCount = ""; threeBetOpps = ""; foldTo3BetCount = ""; foldTo3BetOpps = "";
			callRate = ""; winRate = ""; aggLabel = ""; defenseLabel = ""; afLabel = "";
		}

		// The summary holds "KEY:value" tokens, for example "H:120 V:25", and fills only fields
		// the JSON left empty.
		if (seat.statSummary.length() > 0) {
			style = orDefault(style, findTagValue(seat.statSummary, "TY"));
			hands = orDefault(hands, findTagValue(seat.statSummary, "H"));
			vpip = orDefault(vpip, findTagValue(seat.statSummary, "V"));
			pfr = orDefault(pfr, findTagValue(seat.statSummary, "P"));
			threeBet = orDefault(threeBet, findTagValue(seat.statSummary, "3B"));
			foldTo3Bet = orDefault(foldTo3Bet, findTagValue(seat.statSummary, "F3B"));
			cbRate = orDefault(cbRate, findTagValue(seat.statSummary, "CB"));
			wtsd = orDefault(wtsd, findTagValue(seat.statSummary, "WT"));
			af = orDefault(af, findTagValue(seat.statSummary, "AF"));
		}

		// A style is derived only when some stats exist. A hand count from 1 to 9 gives "观察"; 0 or
		// a missing count falls through to derivation.
		if (style.length() == 0 && (seat.statRaw.length() > 0 || seat.statSummary.length() > 0)) {
			int h = parseLeadingInt(hands);
			if (h > 0 && h < 10) {
				style = "观察";
			} else {
				// Derive a two-character label: looseness from VPIP, aggression from AF or agg/PFR
				int vpipValue = parseLeadingInt(vpip);
				int pfrValue = parseLeadingInt(pfr);
				int aggValue = parseLeadingInt(agg);
				float afValue;
				if (af.length() != 0) {
					try {
						afValue = Float.parseFloat(af.replace("%", "").replace("+", "").trim());
					} catch (Exception e) {
						afValue = 0f;
					}
				} else {
					afValue = 0f;
				}
				// The looseness tag comes from VPIP: 50 gives "浪" and 15 gives "紧". A missing VPIP
				// parses as 0 and gives "普" because of the > 0 guard.
				String looseness = vpipValue >= 45 ? "浪" : (vpipValue > 0 && vpipValue < 20) ? "紧" : "普";
				String aggressionTag;
				// A positive AF decides the aggression tag; otherwise agg and PFR do. For example,
				// VPIP 30 with AF "2.5" gives "普凶", and with no AF or agg, a PFR of 12 gives "普".
				if (afValue > 0f) {
					if (afValue >= 3.0f) aggressionTag = "浪";
					else if (afValue >= 2.0f) aggressionTag = "凶";
					else if (afValue >= 1.2f) aggressionTag = "普";
					else aggressionTag = "弱";
				} else {
					if (aggValue >= 65) aggressionTag = "浪";
					else if (aggValue >= 50 || pfrValue >= 22) aggressionTag = "凶";
					else if (aggValue >= 30 || pfrValue >= 10) aggressionTag = "普";
					else aggressionTag = "弱";
				}
				style = looseness + aggressionTag;
			}
		}
		if (style.length() == 0) {
			style = "观察";
		}
		if (hands.length() == 0) hands = "-";
		// hasHands controls whether VPIP and PFR are shown or replaced by "-".
		boolean hasHands = parseLeadingInt(hands) > 0;
		int bbCheck = parseLeadingInt(bb100);
		// bb100 "-3.7" parses to -3, which is losing. "0.8" parses to 0, so it is neither winning
		// nor losing.
		boolean winning = bbCheck > 0;
		boolean losing = bbCheck < 0;

		// Missing or unparsable stats become 0, so they never meet a ">=" threshold, but a missing
		// VPIP does satisfy v <= 25 below.
		int h = parseLeadingInt(hands);
		int v = parseLeadingInt(vpip);
		int p = parseLeadingInt(pfr);
		int cb = parseLeadingInt(cbRate);
		int tb = parseLeadingInt(threeBet);
		int tbOpp = parseLeadingInt(threeBetOpps);
		int fold3b = parseLeadingInt(foldTo3Bet);
		int fold3bOpp = parseLeadingInt(foldTo3BetOpps);
		int fb = parseLeadingInt(foldToBet);
		int called = parseLeadingInt(callRate);
		int wt = parseLeadingInt(wtsd);
		int ag = parseLeadingInt(agg);

		String suggestion;
		// The first matching branch wins. For example, 50 hands, call rate 20, WTSD 30 and
		// fold-to-3B 70 over 4 opportunities give "可轻3B". A hands value of "-" parses to 0 and
		// gives "先观察".
		if (h < 10) {
			suggestion = "先观察";
		} else if (style.contains("跟注") || called >= 34 || wt >= 45) {
			suggestion = "少诈唬 多价值";
		} else if (fold3b >= 65 && fold3bOpp >= 3) {
			suggestion = "可轻3B";
		} else if (fb >= 45) {
			suggestion = "多施压";
		} else if ((tb >= 10 && tbOpp >= 8) || ag >= 40 || style.contains("压力")) {
			suggestion = "防反击";
		} else if (cb >= 70 && ag >= 35) {
			suggestion = "可诱导抓CB";
		} else if (v <= 25 && p >= 12) {
			suggestion = "尊重加注";
		} else if (v >= 50 && p < 18) {
			suggestion = "隔离价值";
		} else {
			suggestion = "按位置稳打";
		}
		// The precedence is primaryExploit or exploit summary, then advice from the stats, then
		// the computed suggestion.
		String tip = orDefault(exploit, orDefault(advice, suggestion));

		if (quality.length() == 0) {
			verdictMark(conf, hands).equals("?");
		}
		String mark = verdictMark(conf, hands);
		// Cached or stale stats replace any confidence mark with "~".
		if (seat.statFromCache || (seat.statRaw.length() > 0 && !HudState.isFresh(seat.statUpdatedAt))) {
			mark = "~";
		}
		// A 3B or F3B rate is shown only when its opportunity count parses above 0 and the stats
		// are fresh.
		String threeBetDisplay = staleStat ? "-" : (parseLeadingInt(threeBetOpps) > 0 ? stripPercent(threeBet) : "-");
		String foldTo3BetDisplay = staleStat ? "-" : (parseLeadingInt(foldTo3BetOpps) > 0 ? stripPercent(foldTo3Bet) : "-");
		String wtsdDisplay = stripPercent(wtsd);
		String bb100Display = formatDecimal(bb100);
		// "4.56" is shortened to "4.5" and becomes "+4.5". "0.7" parses to 0 and gets no sign.
		if (bb100Display.length() > 0 && parseLeadingInt(bb100) > 0 && !bb100Display.startsWith("+")) {
			bb100Display = "+" + bb100Display;
		}

		// "型" is removed before the mark is appended, and the result is clipped to 3 chars, for
		// example "普凶" plus "!" gives "普凶!".
		String line1 = truncate(style.replace("型", "") + mark, 3);
		String line2 = formatDecimal(hands);

		// Each street cell prefers its image value, then the label, then the number, for example
		// "AF" with "2.57" gives "AF2.5".
		String line5 = statLabel("F", flopImg, "AF", orDefault(afLabel, formatDecimal(af)));
		String line6 = statLabel("T", turnImg, "AG", orDefault(aggLabel, stripPercent(agg)));
		String line7 = statLabel("R", riverImg, "DF", orDefault(defenseLabel, stripPercent(defense)));

		String[][] rows = new String[][]{
				new String[]{nick, "", tip},
				new String[]{line1, line2, bb100Display},
				new String[]{"V" + (hasHands ? stripPercent(vpip) : "-"), "P" + (hasHands ? stripPercent(pfr) : "-"), "A" + formatDecimal(af)},
				new String[]{"3B" + threeBetDisplay, "F" + foldTo3BetDisplay, "WT" + wtsdDisplay},
				new String[]{line5, line6, line7},
		};
		return new HudCard(rows, winning, losing);
	}

	/**
	 * Strips "%" and "+" and cuts at the dot, which truncates toward zero: "12.9%" gives 12 and
	 * "-3.7" gives -3. Null, empty, ".5" and non-numeric text give 0.
	 */
	public static int parseLeadingInt(String s) {
		if (s == null) return 0;
		try {
			String t = s.replace("%", "").replace("+", "").trim();
			int dot = t.indexOf('.');
			if (dot >= 0) t = t.substring(0, dot);
			return Integer.parseInt(t);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Needs a non-null argument. An empty string or "null" yields "", and a "%" is appended only
	 * when missing.
	 */
	public static String pct(String s) {
		if (s.length() == 0 || "null".equals(s)) return "";
		if (s.endsWith("%")) return s;
		return s + "%";
	}

	public static String stripPercent(String s) {
		if (s == null || s.length() == 0 || "null".equals(s)) return "-";
		return s.replace("%", "");
	}

	/**
	 * Counts UTF-16 chars, not display width, and turns an empty string into "-".
	 */
	public static String truncate(String s, int maxLen) {
		if (s.length() == 0) return "-";
		if (s.length() <= maxLen) return s;
		return s.substring(0, maxLen);
	}

	/**
	 * Conf 85 with 30 hands gives "!", conf 60 with 40 hands gives "", and conf 30 or fewer than
	 * 10 hands gives "?". Missing values parse as 0, so they give "?".
	 */
	public static String verdictMark(String conf, String hands) {
		int confInt = parseLeadingInt(conf);
		int hs = parseLeadingInt(hands);
		if (hs < 10 || confInt < 40) return "?";
		return confInt >= 82 || hs >= 80 ? "!" : "";
	}

	/**
	 * Treats null, "" and the literal text "null" as empty; a null fallback becomes "".
	 */
	public static String orDefault(String value, String fallback) {
		if (value == null || value.length() == 0 || "null".equals(value)) return fallback == null ? "" : fallback;
		return value;
	}

	/**
	 * Returns the first space-separated token with an exact "key:" prefix. Key "3B" therefore does
	 * not match "F3B:70" because startsWith is anchored; "H:120 V:25%" with key "V" gives "25%".
	 */
	public static String findTagValue(String summary, String key) {
		String prefix = key + ":";
		for (String part : summary.split(" ")) {
			if (part.startsWith(prefix)) return part.substring(prefix.length());
		}
		return "";
	}

	/**
	 * optString renders non-string JSON values as text, so a number 23.5 comes back as "23.5".
	 * Keys are tried in the given order.
	 */
	public static String firstNonEmpty(JSONObject obj, String... keys) {
		for (String k : keys) {
			String value = obj.optString(k, "");
			if (value != null && value.length() > 0 && !"null".equals(value)) return value;
		}
		return "";
	}

	/**
	 * "-" counts as empty as well, so a placeholder dash never beats the long key in statLabel.
	 */
	public static String cleanStat(String value) {
		if (value.length() == 0 || "-".equals(value) || "null".equals(value)) return "";
		return value.replace("%", "").trim();
	}

	/**
	 * Keeps at most one decimal digit by truncating, not rounding: "4.56" gives "4.5" and "12"
	 * stays "12". A value of only "%" gives "-".
	 */
	public static String formatDecimal(String value) {
		if (value.length() == 0 || "null".equals(value)) return "-";
		String t = value.replace("%", "").trim();
		int dot = t.indexOf('.');
		if (dot >= 0 && dot + 2 < t.length()) t = t.substring(0, dot + 2);
		return t.length() == 0 ? "-" : t;
	}

	/**
	 * The short form is clipped to 4 chars and the long form to 5; with both empty the result is,
	 * for example, "F-".
	 */
	public static String statLabel(String shortKey, String shortValue, String longKey, String longValue) {
		String shortClean = cleanStat(shortValue);
		if (shortClean.length() > 0) return truncate(shortKey + shortClean, 4);
		String longClean = cleanStat(longValue);
		if (longClean.length() > 0) return truncate(longKey + longClean, 5);
		return shortKey + "-";
	}

	/**
	 * Branch order matters. A name with "3B" and neither "弃" nor "F23B" is taken as 3-bet before
	 * the fold-to-3B test runs. Each value only fills a field that is still empty. The result is in
	 * parameter order: hands, vpip, pfr, threeBet, foldTo3Bet, cb, wtsd.
	 */
	public static String[] mergeRateList(JSONArray rates, String hands, String vpip, String pfr,
							   String threeBet, String foldTo3Bet, String cb, String wtsd) {
		// With no list, the inputs come back unchanged in the same order.
		if (rates == null) return new String[]{hands, vpip, pfr, threeBet, foldTo3Bet, cb, wtsd};
		for (int i = 0; i < rates.length(); i++) {
			JSONObject item = rates.optJSONObject(i);
			if (item == null) continue;
			String name = item.optString("name", "");
			String value = item.optString("value", "");
			// Items without a name get "", which matches no branch. "F23B" skips the 3-bet test
			// and lands in fold-to-3B.
			if (name.contains("手数")) hands = orDefault(hands, value);
			else if (name.contains("入池") || "VPIP".equalsIgnoreCase(name)) vpip = orDefault(vpip, value);
			else if (name.contains("翻前加注") || "PFR".equalsIgnoreCase(name)) pfr = orDefault(pfr, value);
			else if (name.contains("3B") && !name.contains("弃") && !name.contains("F23B")) threeBet = orDefault(threeBet, value);
			else if (name.contains("弃给3B") || name.contains("F23B")) foldTo3Bet = orDefault(foldTo3Bet, value);
			else if (name.contains("持续下注") || "CB".equalsIgnoreCase(name)) cb = orDefault(cb, value);
			else if (name.contains("摊牌") || "WTSD".equalsIgnoreCase(name)) wtsd = orDefault(wtsd, value);
		}
		return new String[]{hands, vpip, pfr, threeBet, foldTo3Bet, cb, wtsd};
	}

	/**
	 * A seat number of 0 or less shows just "#".
	 */
	public static HudCard placeholder(int seat) {
		String name = seat > 0 ? "#" + seat : "#";
		return new HudCard(new String[][]{
				{name, "", ""},
				{"观察", "-", "-"},
				{"V-", "P-", "A-"},
				{"3B-", "F-", "W-"},
				{"F-", "T-", "R-"},
		}, false, false);
	}
}
