/*
 * Turns trading values into display text. It handles numbers with fixed or per-instrument decimal
 * places, amounts shortened with Chinese units, and date and time formatters. It also wraps labels
 * in HTML font colors and parses them with Html.fromHtml into styled text. Many coloring methods
 * use red for positive values or the code 1, green for negative values or other codes, and gray
 * for zero. Enum-like integers such as order status, strategy type and operation type map to fixed
 * Chinese strings through switch statements with a fallback text.
 */
package com.hc.hctrader.util;

import android.annotation.SuppressLint;
import android.text.Html;
import android.util.Log;

import com.lk.base.quote.util.InstrumentCache;
import com.lk.a.a.market.Instrument;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 交易模块文字格式化工具类
 */
@SuppressLint("SimpleDateFormat")
public class TradeTextFormat {
	/**
	 * Maps an instrument code to its price NumberFormat; getPrecisionFormat fills it only for
	 * codes whose instrument was found.
	 */
	private static final Map<String, NumberFormat> formatCache = new HashMap<String, NumberFormat>();
	
	private static NumberFormat priceFormat;
	private static NumberFormat integerFormat;
	private static NumberFormat twoDigitFormat;
	/**
	 * Unit suffixes for formatWithUnit, one step per factor of 10000; the empty first entry means
	 * no unit.
	 */
	private static final String[] UNITS = {"", "万", "亿", "万亿"};
	
	
	static {
		// These shared instances are returned directly by getPriceFormat and getIntegerFormat, so
		// changing their settings affects every later caller. getInstance uses the default
		// locale's decimal and grouping symbols.
		priceFormat = NumberFormat.getInstance();
		priceFormat.setMaximumFractionDigits(2);
		priceFormat.setMinimumFractionDigits(2);
		priceFormat.setGroupingUsed(false); // 禁止数字分组
		
		integerFormat = NumberFormat.getInstance();
		integerFormat.setMaximumFractionDigits(0);
		integerFormat.setGroupingUsed(false);
		
		// Keeps at least two integer digits, so 5 becomes "05"; grouping stays on here, unlike the
		// other two.
		twoDigitFormat = NumberFormat.getInstance();
		twoDigitFormat.setMaximumFractionDigits(0);
		twoDigitFormat.setMinimumIntegerDigits(2);
	}
	
	
	/**
	 * 获取该code对应合约价格精度的数字格式，结果按code缓存
	 * @param code 合约ID
	 * @return 根据合约参数获取的价格格式
	 */
	public static NumberFormat getPrecisionFormat(String code) {
		
		// Cache hits skip the InstrumentCache lookup; misses build a new format on each call until
		// the instrument is found.
		NumberFormat format = formatCache.get(code);
		if (format == null) {
			Instrument instrument = InstrumentCache.getInstrumentByCode(code);
			// Without an instrument the format has zero decimals, so 3500.7 prints as "3501"; when
			// getDecInPrice returns 2 it prints "3500.70".
			int cacheCount = instrument != null ? instrument.getDecInPrice() : 0;
			format = NumberFormat.getInstance();
			format.setMaximumFractionDigits(cacheCount);
			format.setMinimumFractionDigits(cacheCount);
			format.setGroupingUsed(false); // 禁止数字分组
			// The format is cached only when the instrument was found, so a code looked up before
			// InstrumentCache holds it gets its real precision once the instrument is loaded.
			if (instrument != null) {
				formatCache.put(code, format);
			}
		}
		return format;
	}
	
	
	/**
	 * 将数字转化为两位小数的字符串
	 * @param number 要格式化的数字
	 * @return 格式化好的字符串
	 */
    public static String formatTwoDecimals(double number) {
        // Builds a new format on each call with the same settings as priceFormat, e.g. 3.1 gives
        // "3.10".
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        format.setGroupingUsed(false); // 禁止数字分组
        return format.format(number);
    }
    
    
    /**
     * 将double类型转换为小数点后保留两位小数的普通字符串
     */
    public static String toPlainTwoDecimals(double number) {
    	// BigDecimal.valueOf works from the double's shortest decimal text, so 1.005 rounds half
    	// up to "1.01" and 2 gives "2.00". With scale 2, toString never switches to exponent
    	// notation.
    	return BigDecimal.valueOf(number).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
    }
    
    
    /**
     * 将普通数据按照数字大小给字体染色，数字大小表明盈利或亏损，正数显示为红色，负数显示为绿色
     * @param quantity 要格式化的数字
     * @return 按照正负数染过色的字符串
     */
    public static CharSequence colorizeSignedNumber(double quantity) {
    	// Rounding to two decimals and back to double means the text comes from Double.toString:
    	// 1.5 prints "1.5", and -0.004 rounds to zero and shows gray as "0.0".
    	double number = BigDecimal.valueOf(quantity).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    	return number > 0 ? Html.fromHtml("<font color=#E61917>" + number + "</font>") :
    	       (number < 0 ? Html.fromHtml("<font color=#19D31A>" + number + "</font>") :
    	       	   Html.fromHtml("<font color=#B8B8BD>" + number + "</font>"));
    }
    
    
    /**
     * @param number 为1时显示红色，否则显示绿色
     * @return 染过色的平仓文字
     */
    public static CharSequence colorizeCloseFlat(int number) {
    	// Only the exact value 1 gets red; 0, 2 or any other value gets green.
    	return number == 1 ? Html.fromHtml("<font color=#E61917>平仓</font>") :
    					     Html.fromHtml("<font color=#19D31A>平仓</font>");
    }

    
    /**
     * 获取两位整数的格式化字符串
     */
    public static String formatTwoDigitInt(int number) {
    	return twoDigitFormat.format(number);
    }
    
    
    /**
     * 获取小数点后两位的数字格式化
     */
    public static NumberFormat getPriceFormat() {
    	return priceFormat;
    }
    
    
    /**
     * 获取整数的格式化
     */
    public static NumberFormat getIntegerFormat() {
    	return integerFormat;
    }


    /**
     * 获取yyyy-mm-dd格式的日期格式化
     */
    public static SimpleDateFormat dateFormat() {
        // Each date method returns a new SimpleDateFormat in the default locale and time zone, so
        // callers can use or change it without affecting others.
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    
    /**
     * 获取yyyyMMdd格式的日期格式化类
     */
    public static SimpleDateFormat compactDateFormat() {
        return new SimpleDateFormat("yyyyMMdd");
    }
    
    
    /**
     * 获取以斜杠分隔的日期格式化类
     */
    public static SimpleDateFormat slashDateFormat() {
        return new SimpleDateFormat("yyyy/MM/dd");
    }


    /**
     * 获取以点号分隔的日期格式化类
     */
    public static SimpleDateFormat dotDateFormat() {
        return new SimpleDateFormat("yyyy.MM.dd");
    }

    
    /**
     * 获取以点号分隔的日期时间类
     */
    public static DateFormat dotDateTimeFormat() {
    	return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    }
    
    
    /**
     * 获取用短横杠分隔的日期加时间的SimpleDateFormat
     */
    public static SimpleDateFormat dateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    
    
    /** 
     * 获取以冒号分隔的时间格式化类
     */
    public static SimpleDateFormat timeFormat() {
    	return new SimpleDateFormat("HH:mm:ss");
    }
    
    
    /**
     * 获取HH:mm格式的时间格式化类
     */
    public static SimpleDateFormat shortTimeFormat() {
        return new SimpleDateFormat("HH:mm");
    }
    
    
    /**
     * 将yyyymmdd格式的日期数字转换为yyyy-mm-dd格式的日期字符串
     */
    public static String formatCompactDate(int numDate) throws ParseException {
        // Parses the decimal digits of the int as yyyyMMdd and prints them with hyphens. Digits
        // that cannot be parsed throw ParseException. The parser is lenient, so an out-of-range
        // month or day rolls over into the next one.
        SimpleDateFormat sf = TradeTextFormat.compactDateFormat();
        java.util.Date date = sf.parse(String.valueOf(numDate));
        return TradeTextFormat.dateFormat().format(date);
    }


    /**
     * 格式化月年
     * @return MM/yy
     */
    public static SimpleDateFormat monthYearFormat() {
        return new SimpleDateFormat("MM/yy");
    }
    
    
    /**
     * 为买卖方向标签染色
     * @param direction 买卖方向
     * @param label 买卖方向标签
     * @return 染色后的标签
     */
    public static CharSequence colorizeBuyOrSell(int direction, String label) {
        // Direction 1 prefixes 买 in red; every other value prefixes 卖 in green.
        return direction == 1 ? Html.fromHtml("<font color=#E61917>买" + label + "</font>") :
                                Html.fromHtml("<font color=#19D31A>卖" + label + "</font>");
    }
    
    
	/**
	 * 为买涨买跌标签染色
	 * @param direction 买卖方向
	 * @param label 买卖标签
	 * @return 染色后的标签
	 */
    public static CharSequence colorizeBuyUp(int direction, String label) {
        return direction == 1 ? Html.fromHtml("<font color=#E61917>买涨" + label + "</font>") :
                                Html.fromHtml("<font color=#19D31A>买跌" + label + "</font>");
    }
    
    
    /**
     * 将数字按万、亿、万亿为单位缩写，保留两位小数
     * @param number 要格式化的数字
     * @return 带单位的字符串
     */
    public static CharSequence formatWithUnit(double number) {
        int i = 0;
        int unitIndex = 0;
        // Each pass divides by 10000 and moves one unit up, stopping at 万亿. For example, 123456789
        // becomes 12345.6789, then 1.23456789, and prints "1.23亿". Negative amounts never enter
        // the loop, so -50000 prints "-50000.00".
        for (; i < UNITS.length - 1 && number >= 10000.0; number /= 10000.0, i++) {
            unitIndex++;
        }
        return getPriceFormat().format(number) + UNITS[unitIndex];
    }
    
    
    /**
     * 为1时显示灰色，否则显示红色
     * @param status 状态
     * @param label 要染色的标签
     * @return 染色后的标签
     */
    public static CharSequence colorizeGrayOrRed(int status, String label) {
        // Status 1 means gray; every other status, including 0, is red.
        return status == 1 ? Html.fromHtml("<font color=#B8B8BD>" + label + "</font>") :
                             Html.fromHtml("<font color=#E61917>" + label + "</font>");
    }
    
    
    /**
     * 为1时显示深灰色，否则显示红色
     * @param status 状态
     * @param label 要染色的标签
     * @return 染色后的标签
     */
    public static CharSequence colorizeDarkGrayOrRed(int status, String label) {
        // Same rule as colorizeGrayOrRed, but with the dark gray this class uses for zero values
        // elsewhere.
        return status == 1 ? Html.fromHtml("<font color=#636363>" + label + "</font>") :
                             Html.fromHtml("<font color=#E61917>" + label + "</font>");
    }
    
    
    /**
     *  为买入卖出标签染色
     *  @param direction 买卖方向
     *  @param label 前段标签
     *  @param buySell 括号内的文字
     *  @return 染色后的标签
     */
    public static CharSequence buySellLabel(int direction, String label, String buySell) {
        // label and buySell go into the HTML unchanged, so any markup in them is interpreted by
        // Html.fromHtml.
        return direction == 1 ? Html.fromHtml(label + "<font color=\"#e02d2d\">买</font>(" + buySell + ")") :
                                Html.fromHtml(label + "<font color=\"#25990e\">卖</font>(" + buySell + ")");
    }
    
    
    /**
     *  为买入卖出标签染色，并附加按正负染色的数值
     *  @param direction 买卖方向
     *  @param label 前段标签
     *  @param buySell 括号内的文字
     *  @param variance 附加的数值
     *  @return 染色后的标签
     */
    public static CharSequence buySellLabelWithAmount(int direction, String label, String buySell, double variance) {
    	String formatNumber;
    	// Zero prints as "0.00" in dark gray, and -1.5 prints as "-1.50" in green; priceFormat
    	// always gives two decimals.
    	if (variance > 0) {
    		formatNumber = "<font color=#E61917>" + priceFormat.format(variance) + "</font>";
    	} else if (variance < 0) {
    		formatNumber = "<font color=#19D31A>" + priceFormat.format(variance) + "</font>";
    	} else {
    		formatNumber = "<font color=#636363>" + priceFormat.format(variance) + "</font>";
    	}
    	
        return direction == 1 ? Html.fromHtml(label + "<font color=\"#e02d2d\">买</font>(" + buySell + ")" + formatNumber) :
                                Html.fromHtml(label + "<font color=\"#25990e\">卖</font>(" + buySell + ")" + formatNumber);
    }


    /**
     *  为标签:值 染色
     *  @param variance 方向大小
     *  @param label 前段标签
     *  @param rear 尾段标签
     *  @return 染色后的标签
     */
    public static CharSequence colorizeLabelValue(double variance, String label, String rear) {
    	// The leading label is always dark gray; only rear takes the sign color of variance.
    	label = "<font color=#636363>" + label + "</font>";
        return variance > 0 ? Html.fromHtml(label + "<font color=#E61917>" + rear + "</font>") :
            (variance < 0 ? Html.fromHtml(label + "<font color=#19D31A>" + rear + "</font>") :
            	Html.fromHtml(label + "<font color=#636363>" + rear + "</font>"));
    }
    
    
    /**
     *  按数值所在区间为标签染色：不低于上限为红色，不高于下限为绿色，其余为灰色
     *  @param direction 方向
     *  @param label 要显示的数值
     *  @param currentBid 当前值
     *  @param currentAsk 下限
     *  @param average 上限
     *  @return 染色后的标签
     */
    public static CharSequence colorizeByRange(int direction, int label, double currentBid, 
    		double currentAsk, double average) {
    	// Every branch of the nested conditional applies the same two tests, so the color depends
    	// only on currentBid. At or above average it is red; otherwise at or below currentAsk it
    	// is green; else gray. With average 10 and currentAsk 8, a bid of 10 is red, 8 is green
    	// and 9 is gray. The average test comes first, so a bid that meets both tests is red.
    	return direction > 0 ? (label == direction ? (currentBid >= average ? Html.fromHtml("<font color=#E61917>" + label + "</font>") :
									                 (currentBid <= currentAsk ? Html.fromHtml("<font color=#19D31A>" + label + "</font>") :
										                 Html.fromHtml("<font color=#636363>" + label + "</font>")
										                )
								                )
    				                               
    				                   : 
    				                   (currentBid >= average ? Html.fromHtml("<font color=#E61917>" + label + "</font>") :
									                 (currentBid <= currentAsk ? Html.fromHtml("<font color=#19D31A>" + label + "</font>") :
										                 Html.fromHtml("<font color=#636363>" + label + "</font>")
										                )
								                )
								                 
    				                  ) :
				             (direction == 0 ? (currentBid >= average ? Html.fromHtml("<font color=#E61917>" + label + "</font>") :
				                                   (currentBid <= currentAsk ? Html.fromHtml("<font color=#19D31A>" + label + "</font>") :
				                                	   Html.fromHtml("<font color=#636363>" + label + "</font>")
									                  )
							                  )
		                                             
		                              :
		                              (label == -direction ? (currentBid >= average ? Html.fromHtml("<font color=#E61917>" + label + "</font>") :
				                               	                (currentBid <= currentAsk ? Html.fromHtml("<font color=#19D31A>" + label + "</font>") :
					                                               Html.fromHtml("<font color=#636363>" + label + "</font>")	
												                       )
								                       )
								                          
								                          : 
								                          (currentBid >= average ? Html.fromHtml("<font color=#E61917>" + label + "</font>") :
				                                              (currentBid <= currentAsk ? Html.fromHtml("<font color=#19D31A>" + label + "</font>") :
				                                                 Html.fromHtml("<font color=#636363>" + label + "</font>")
									                                )
								                                     )
								                      )
		                               );
    }
    
    
    /**
     *  为有没有数值染色
     *  @param variance 方向的大小
     *  @param label 要染色的标签
     *  @return 染色后的标签
     */
    public static CharSequence colorizePercent(double variance, String label) {
        // The percent sign is appended inside the colored span, so "3.2" becomes "3.2%" in the
        // sign color.
        return variance > 0 ? Html.fromHtml("<font color=#E61917>" + label + "%</font>") :
            (variance < 0 ? Html.fromHtml("<font color=#19D31A>" + label + "%</font>") :
            	Html.fromHtml("<font color=#636363>" + label + "%</font>"));
    }
    

    /**
     * 为整数的有没有数值染色
     * @param variance 方向的大小
     * @param label 要染色的标签
     */
    public static CharSequence colorizeIntBySign(double variance, int label) {
        // The int label is printed as it is; only variance chooses the color.
        return variance > 0 ? Html.fromHtml("<font color=#E61917>" + label + "</font>") :
            (variance < 0 ? Html.fromHtml("<font color=#19D31A>" + label + "</font>") :
            	Html.fromHtml("<font color=#636363>" + label + "</font>"));
    }
    

    /**
     *  通过方向给字符串染色
     *  @param variance 方向的大小
     *  @param label 要染色的标签
     *  @return 染色后的标签
     */
    public static CharSequence colorizeBySign(int variance, String label) {
        // Same three-way coloring as the double variants, taking the sign from an int.
        return variance > 0 ? Html.fromHtml("<font color=#E61917>" + label + "</font>") :
            (variance < 0 ? Html.fromHtml("<font color=#19D31A>" + label + "</font>") :
            	Html.fromHtml("<font color=#636363>" + label + "</font>"));
    }
    
    
    /**
     *  为有没有数值字符串染色
     *  @param variance 方向的大小
     *  @param label 要染色的标签
     *  @return 染色后的标签
     */
    public static CharSequence colorizeBySignText(double variance, String label) {
        return variance > 0 ? Html.fromHtml("<font color=#E61917>" + label + "</font>") :
            (variance < 0 ? Html.fromHtml("<font color=#19D31A>" + label + "</font>") :
            	Html.fromHtml("<font color=#636363>" + label + "</font>"));
    }

    
    /**
     *  为字符串设置色彩代码染色，只取颜色的低24位
     *  @param color 字符染色的颜色
     *  @param label 要染色的标签
     *  @return 染色后的HTML文本
     */
    public static CharSequence colorizeWithHex(int color, String label) {
        // Returns the raw HTML string rather than parsed text. Masking with 0xFFFFFF drops the
        // alpha byte, so 0xFF336699 gives "#336699", and %06X pads 0x0000FF to "#0000FF".
        return ("<font color=\"" + String.format("#%06X", color & 0xFFFFFF) + "\">" + label + "</font>");
    }
    
    
    /**
     *  入金出金标签
     *  @param direction 方向，大于0为入金
     *  @return 染色后的字符串
     */
    public static CharSequence colorizeInOutFlow(double direction) {
        // Only positive values count as inflow; zero is labeled 出金 in green.
        return direction > 0 ? Html.fromHtml("<font color=#E61917>入金</font>") :
        					   Html.fromHtml("<font color=#19D31A>出金</font>")
        					   ;
    }
    
    
    /**
     *  为买入卖出字符串颜色染色
     *  @param amount 方向大小
     *  @param label 标签
     *  @return 染色后的标签
     */
    public static CharSequence colorizeBuyInSellOut(int amount, String label) {
        // Only amount 1 gives 买入 in red; every other value gives 卖出 in green.
        return amount == 1 ? Html.fromHtml("<font color=#E61917>买入" + label + "</font>") :
                             Html.fromHtml("<font color=#19D31A>卖出" + label + "</font>")
                             ;
    }
    
    
    /**
     *  今或者昨
     *  @param status 状态，为2时表示今
     *  @return 今或者昨的字符串
     */
    public static CharSequence todayOrYesterday(int status) {
    	// Any status other than 2, including 0, yields 昨.
    	return 2 == status ? "今" : "昨";
    }
    
    
    /**
     *  策略类型文字说明
     *  @param strategyType 策略的枚举
     *  @return 策略的文字说明
     */
    public static CharSequence strategyTypeText(int strategyType) {
        String strType = "未知策略类型";
        
        // Codes 1 through 5 have names; any other value returns the preset unknown-type text.
        switch (strategyType) {
        
        case 1:
            strType = "指定点差";
            break;
            
        case 2:
            strType = "指定价格";
            break;
            
        case 3:
            strType = "指定百分比";
            break;
            
        case 4:
            strType = "跟踪止盈";
            break;
            
        case 5:
            strType = "跟踪止损";
            break;

        default:
            break;
        }
        return strType;
    }
    
    
    /**
     * 下单状态的文字说明
     * @param orderStatus 订单状态的数字表示
     * @return 订单状态的文字说明
     */
    public static CharSequence orderStatusText(int orderStatus) {
    	CharSequence statusStr = ""; // 返回的字符串
    	
	    // Statuses 2 and 4 come back as colored Spanned text while the rest are plain strings,
	    // which is why the return type is CharSequence.
	    switch (orderStatus) {
	    
	    case 0:            // 交单
	    	statusStr = "交单";
	        break;
	        
	    case 1:            // 申报
	    	statusStr = "申报";
	        break;
	        
	    case 2:            // 未成交
	    	statusStr = Html.fromHtml("<font color=#a16be2>未成交</font>");
	        break;
	        
	    case 3:            // 无效单
	    	statusStr = "无效单";
	        break;
	        
	    case 4:            // 部分成交
	    	statusStr = Html.fromHtml("<font color=#a16be2>部分成交</font>");
	        break;
	        
	    case 5:            // 已成交
	    	statusStr = "已成交";
	        break;
	        
	    case 6:            // 已撤单
	    	statusStr = "已撤单";
	        break;
	        
	    case 7:            // 失败
	    	statusStr = "失败";
	        break;
	        
	    case 8:            // 处理中
	    	statusStr = "处理中";
	    	break;
	    	
	    case 9:            // 已完成
	    	statusStr = "已完成";
	    	break;

	    default:
	    	statusStr = "未知状态";
	        break;
	    }
	    
	    return statusStr;
    }
    
    
    /**
     * 将K线周期转化为中文字符串
     * @param klinePeriod 周期
     * @return 周期的中文名称
     */
    public static String klinePeriodName(int klinePeriod) {
    	String periodName;
    	
    	// Codes -1 to -3 are day, week and month. Every other value, including 0 and other
    	// negatives, is read as a minute count, so 15 gives "15分".
    	switch(klinePeriod) {
    	case -3:
    		periodName = "月线";
    		break;
    		
    	case -2:
    		periodName = "周线";
    		break;
    		
    	case -1:
    		periodName = "日线";
    		break;
    		
    	default:
    		periodName = klinePeriod + "分";
    		break;
    	}
    	
    	return periodName;
    }
    
    
    /**
     * 获取开平仓的标识
     * @param direction 开平仓标识
     * @return 开平仓的文字
     */
    public static CharSequence openCloseLabel(int direction) {
    	// Code 1 is open and 2 is close-today; any other value, including 0, is close-yesterday.
    	return 1 == direction ? Html.fromHtml("<font color=#E61917>开仓</font>")
                : 2 == direction ? Html.fromHtml("<font color=#19D31A>平今仓</font>")
                : Html.fromHtml("<font color=#19D31A>平昨仓</font>");
    }
    
    
    /**
     * 获取开仓、平今仓、平昨仓的文字，未知值返回null
     * @param direction 方向
     * @return 开平仓的文字
     */
    public static CharSequence positionLabel(int direction) {
    	// Uses 0, 1 and 2 instead of openCloseLabel's 1 and 2, and returns null for anything else,
    	// so callers must check for null before display.
    	return 0 == direction ? Html.fromHtml("<font color=#E61917>开仓</font>")
                : 1 == direction ? Html.fromHtml("<font color=#19D31A>平今仓</font>")
                : 2 == direction ? Html.fromHtml("<font color=#19D31A>平昨仓</font>")
                : null;
    }
    
    
	/**
     * 为套保和投机标签做出不同颜色的染色
     * @param direction 为true时表示套保
     * @return 套保或投机的文字
     */
    public static CharSequence hedgeOrSpeculate(boolean direction) {
    	// true returns plain uncolored text; only the speculation label is colored red.
    	return direction ? "套保" : Html.fromHtml("<font color=#E61917>投机</font>");
    }
    
    
    /**
     * 为执行方式做出格式化
     * @param executeModeOrg 执行方式
     * @param priceFraction 限价价格的除数
     * @return 执行方式的文字
     */
    public static CharSequence formatExecMode(String executeModeOrg, int priceFraction) {
        String execMode = null;
        try {
            // A numeric string becomes a limit price: the value divided by priceFraction as a
            // double, e.g. "350050" with 100 gives "限价3500.5". A null input returns the message
            // text without parsing. A priceFraction of 0 divides to Infinity rather than throwing.
            execMode = executeModeOrg == null ? "执行方式不能为空" : "限价" + (Double.valueOf(executeModeOrg) / priceFraction);
            
        } catch (NumberFormatException nfe) {
            // Non-numeric text is either the market-price keyword or a JSON array such as
            // ["ask_bid_price",2], which gives "对手价 2档"; any other first element gives the
            // same-direction text.
            if ("last_price".equals(executeModeOrg)) {
                execMode = "市价";
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(executeModeOrg);
                    // The tick is read before the type is checked. An array with fewer than two
                    // elements, or a non-integer second element, throws JSONException and falls to
                    // the error text.
                    int tick = jsonArray.getInt(1);
                    if ("ask_bid_price".equals(jsonArray.getString(0))) {
                        execMode = "对手价 " + tick + "档";
                    } else {
                        execMode = "同向对手价 " + tick + "档";
                    }
                } catch (JSONException e) {
                    // Logs the number-parse exception, not the JSON one.
                    Log.e("解析执行方式出错", nfe.toString());
                    execMode = "执行方式解析异常";
                }
            }
        }
        return execMode;
    }
    
    
    /**
     * 将浮动止盈损格式化成字符串
     * @param upLevelType 浮动数据类型
     * @param upLevel 浮动盈亏
     * @param instrumentId 合约ID
     * @return 格式化后的止盈损
     */
    public static CharSequence formatUpLevel(int upLevelType, String upLevel, String instrumentId) {
        String up_level = "";
        try {

            // Type 3 appends a percent sign and type 5 prefixes the pullback label. The value is
            // reprinted through Double, so "5" becomes "5.0".
            if (upLevelType == 3) {
                up_level = Double.valueOf(upLevel) + "%";
            } else if (upLevelType == 5) {
                up_level = "回撤值：" + Double.valueOf(upLevel);
            } else {
                up_level = Double.valueOf(upLevel) + "";
            }

        } catch (NumberFormatException nfe) {

            // A non-numeric value is read as a two-number JSON array of start and pullback,
            // formatted with the instrument's precision: "[10,5]" with two decimals gives
            // "[启动：10.00回撤：5.00]".
            try {
                JSONArray topLoss = new JSONArray(upLevel);
                NumberFormat precisionFormat = getPrecisionFormat(instrumentId);
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                sb.append("启动：").append(precisionFormat.format(topLoss.getDouble(0))).append("回撤：");
                sb.append(precisionFormat.format(topLoss.getDouble(1)));
                sb.append("]");
                up_level = sb.toString();
            } catch (JSONException e) {
                Log.e("up_level解析出错", e.getMessage());
                up_level = "未知up_level类型";
            }
        }
        return up_level;
    }
    
    
    /**
     * 获取操作结果的文字
     * @param operationResult 操作结果的枚举值
     * @return 操作结果的文字表示
     */
    public static CharSequence orderResultText(int operationResult) {
    	String labelRet;
    	
    	// Only 9 and 7 are final results; every other value, including unknown ones, reads as in
    	// progress.
    	switch (operationResult) {
        case 9:
        	labelRet = "成功";
            break;
            
        case 7:
        	labelRet = "失败";
            break;
            
        default:
        	labelRet = "进行中";
            break;
        }
    	
        return labelRet;
    }
    
    
    /**
     * 获取操作类型的文字
     * @param operationType 操作类型的枚举值
     * @return 操作类型的文字表示
     */
    public static CharSequence operationText(int operationType) {
        String operationTypeStr = "未知";
        
        // Codes 0 and 7 both map to 反手; codes without a case, such as 3 or 6, keep the preset
        // unknown text.
        switch (operationType) {
        case 1:
        	operationTypeStr = "开";
            break;
            
        case 2:
        	operationTypeStr = "平";
            break;
            
        case 7:
        	operationTypeStr = "反手";
            break;
            
        case 0:
        	operationTypeStr = "反手";
            break;
            
        case 4:
        	operationTypeStr = "清仓";
            break;
            
        case 5:
        	operationTypeStr = "全撤";
            break;
            
        default:
            break;
        }
        
        return operationTypeStr;
    }

}
