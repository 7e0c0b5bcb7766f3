/*
 * Rewrites Chinese time and date phrases in command text into normalized forms. Durations in
 * hours, minutes and seconds become one count of seconds with an S suffix, a ${TODAY} placeholder
 * becomes today's yyyy-MM-dd, and relative day words, weekday phrases and numeric year/month/day
 * phrases become absolute dates. format chains the steps in order: FormatUtil.formatIntString,
 * then durations, the placeholder and dates, so each step sees the previous step's output. All
 * methods are static and read the device clock at call time.
 */
package com.syterix.guangmingyingyuan.intent;

import android.text.TextUtils;

import com.syterix.mylibbase.FormatUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class REModuleUtils {
	/**
	 * Regex form of the literal ${TODAY}; the backslashes make $, { and } match literally when the
	 * string is passed to replaceAll.
	 */
	public static final String MODULE_TODAY = "\\$\\{TODAY\\}";
	
	public static String formatRelativeTime2int(String text){
		String result = text;
		if(!TextUtils.isEmpty(result)){
			// Up to three number-unit pairs are captured as groups 1-6; 分钟 and 小时 come before
			// their one-character forms in the alternation, so they are matched whole.
			String regexStr = "(\\d+){1}(分钟|小时|分|秒|时){1}";//9小时46分
			regexStr += "(\\d+){0,1}(分钟|小时|分|秒|时){0,1}";//46分
			regexStr += "(\\d+){0,1}(分钟|小时|分|秒|时){0,1}";//59秒
			Pattern pattern = Pattern.compile(regexStr);
			Matcher matcher = pattern.matcher(result);
			String newStr = "";
			int lastIndex = 0;
			// Each match is rebuilt in newStr: the text since the previous match is copied and the
			// match is replaced by its total seconds, and lastIndex marks where copying resumes.
			while (matcher.find()) {
				int matcherGroupCount = matcher.groupCount();
				int num = 0;
				int seconds = 0;
				// Walks the groups in number/unit pairs, advancing the index twice per pass and
				// skipping pairs with a missing number or unit. Example: 9小时46分 gives 9*3600 +
				// 46*60 = 35160, written as 35160S.
				for(int matcherGroupIndex = 1; matcherGroupIndex <= matcherGroupCount; ){
					num = 0;

					String numStr = matcher.group(matcherGroupIndex ++);
					String timeUnitStr = matcher.group(matcherGroupIndex ++);
					if(TextUtils.isEmpty(numStr) || TextUtils.isEmpty(timeUnitStr)){
						continue;
					}
					num = Integer.valueOf(numStr);
					// Wrapping both the list and the unit in commas makes contains() match whole
					// units only.
					if((","+"小时,时"+",").contains("," + timeUnitStr + ",")){
						num = num * 60 * 60;
					}else if((","+"分钟,分"+",").contains("," + timeUnitStr + ",")){
						num = num * 60;
					}else if((","+"秒"+",").contains("," + timeUnitStr + ",")){
						num = num;
					}else{
						continue;
					}
					seconds = seconds + num;
				}
				newStr += result.substring(lastIndex, matcher.end()).replaceFirst(regexStr, seconds + "S");
				lastIndex = matcher.end();
			}
			result = newStr + result.substring(lastIndex);
		}
		return result;
	}
	
	public static String formatToday2String(String text){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String todayStr = sdf.format(new Date());
		return text.replaceAll(MODULE_TODAY, todayStr);
	}
	
	public static String formatDate2String(String text){
		String result = text;
		if(!TextUtils.isEmpty(result)){
			String regexStr = "大后天|大前天|今天|现在|明天|昨天|前天|后天";//后天
			String regexStr_2 = "((?:上周|下周|周|上星期|下星期|星期|上礼拜|下礼拜|礼拜))([1-6]|一|二|三|四|五|六|日|天)";//下周3
			String regexStr_3 = "(\\d+){1}(年|月|日){1}(\\d+){0,1}(年|月|日){0,1}(\\d+){0,1}(年|月|日){0,1}";//06月02日
			String regexStr_all = regexStr + "|" + regexStr_2 + "|" + regexStr_3;
			Pattern pattern = Pattern.compile(regexStr_all);
			Matcher matcher = pattern.matcher(text);
			String newStr = "";
			int lastIndex = 0;
			// Only the first match in the text is converted; everything after it is appended
			// unchanged.
			if(matcher.find()){
				int pYear = 0;
				int pMonth = 0;
				int pDay = 0;
				Date paramDate = new Date();
				String paramDateStr = null;
				// The combined pattern has eight groups: 1-2 come from the weekday pattern and 3-8
				// from the numeric pattern, while the day words add none.
				if(matcher.groupCount() == 8){
					if(!TextUtils.isEmpty(matcher.group(1)) && !TextUtils.isEmpty(matcher.group(2))){//上星期三
						Calendar calendar = new GregorianCalendar(); 
				        calendar.setTime(paramDate); 
				        // Date.getDay returns 0 for Sunday through 6 for Saturday, so adding 1
				        // minus that value lands on a Monday that the branches below offset from.
				        // Example: on a Wednesday (3) this adds -2, and 下周3 then adds 3+6 = 9
				        // days, reaching the following Wednesday.
				        calendar.add(Calendar.DAY_OF_MONTH, 1 - paramDate.getDay());
				        if(matcher.group(1).startsWith("上")){
				        	if(matcher.group(2).equals("日") || matcher.group(2).equals("天")){
				        		calendar.add(Calendar.DAY_OF_MONTH, - 1);
				        	}else{
				        		// Digit n of the previous week lies n-8 days from that Monday; the
				        		// Sunday case goes back one day.
				        		calendar.add(Calendar.DAY_OF_MONTH, Integer.valueOf(matcher.group(2)) - 8);
				        	}
				        }else if(matcher.group(1).startsWith("下")){
				        	if(matcher.group(2).equals("日") || matcher.group(2).equals("天")){
				        		calendar.add(Calendar.DAY_OF_MONTH, 13);
				        	}else{
				        		calendar.add(Calendar.DAY_OF_MONTH, Integer.valueOf(matcher.group(2)) + 6);
				        	}
				        }else{
				        	if(matcher.group(2).equals("日") || matcher.group(2).equals("天")){
				        		calendar.add(Calendar.DAY_OF_MONTH, 6);
				        	}else{
				        		calendar.add(Calendar.DAY_OF_MONTH, Integer.valueOf(matcher.group(2)) - 1);
				        	}
				        }
				        paramDate = calendar.getTime(); 
				        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				        paramDateStr = dateFormat.format(paramDate);
					}else{
						int groupIndex = 3;
						if(!TextUtils.isEmpty(matcher.group(groupIndex)) && !TextUtils.isEmpty(matcher.group(groupIndex + 1))){//06月02日
							// Visits number groups 3, 5 and 7, each with its unit in the next
							// group. Example: 06月02日 sets month 6 and day 2, and the year then
							// defaults to the current one, giving year-06-02.
							for(; groupIndex < 8; groupIndex += 2){
								if(TextUtils.isEmpty(matcher.group(groupIndex + 1))){
									continue;
								}else if(matcher.group(groupIndex + 1).equals("年")){
									pYear = Integer.valueOf(matcher.group(groupIndex));
									if(pYear < 100){//两位年份，补上当前世纪
										// Example: 24 becomes 24 plus the current century, which
										// is the current year divided by 100 and multiplied by
										// 100.
										pYear = pYear + (paramDate.getYear() + 1900) / 100 * 100;
									}
								}else if(matcher.group(groupIndex + 1).equals("月")){
									pMonth = Integer.valueOf(matcher.group(groupIndex));
								}else if(matcher.group(groupIndex + 1).equals("日")){
									pDay = Integer.valueOf(matcher.group(groupIndex));
								}
							}
							if(pYear == 0){//未设置值，取当前年
								pYear = paramDate.getYear() + 1900;
							}
							if(pMonth == 0 && pDay > 0){//未设置月，但设置了日，取当前月
								pMonth = paramDate.getMonth() + 1;
							}
							paramDateStr = null;
							if(pYear > 0){
								paramDateStr = "" + pYear;
							}
							// Month and day are zero-padded to two digits; a month given without a
							// day yields only year-month.
							if(pMonth > 0){
								paramDateStr = paramDateStr + "-" + ((pMonth > 9) ? pMonth : "0"+pMonth);
							}
							if(pDay > 0){
								paramDateStr = paramDateStr + "-" + ((pDay > 9) ? pDay : "0"+pDay);
							}
						}else if(matcher.group().equals("今天") || matcher.group().equals("现在")){
					        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					        paramDateStr = dateFormat.format(paramDate);
						}else{
							Calendar calendar = new GregorianCalendar(); 
					        calendar.setTime(paramDate); 
					        if(matcher.group().equals("明天")){
					        	calendar.add(Calendar.DAY_OF_MONTH, 1);
					        	paramDate = calendar.getTime(); 
					        }else if(matcher.group().equals("后天")){
					        	calendar.add(Calendar.DAY_OF_MONTH, 2);
					        	paramDate = calendar.getTime(); 
					        }else if(matcher.group().equals("大后天")){
					        	calendar.add(Calendar.DAY_OF_MONTH, 3);
					        	paramDate = calendar.getTime(); 
					        }else if(matcher.group().equals("昨天")){
					        	calendar.add(Calendar.DAY_OF_MONTH, -1);
					        	paramDate = calendar.getTime(); 
					        }else if(matcher.group().equals("前天")){
					        	calendar.add(Calendar.DAY_OF_MONTH, -2);
					        	paramDate = calendar.getTime(); 
					        }else if(matcher.group().equals("大前天")){
					        	calendar.add(Calendar.DAY_OF_MONTH, -3);
					        	paramDate = calendar.getTime(); 
					        }else{
								paramDate = null;
							}
					        if(paramDate != null){
					        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						        paramDateStr = dateFormat.format(paramDate);
					        }
						}
					}
				}
				// Replacing the first pattern hit in the prefix up to the match end substitutes
				// exactly this match, because find started at the beginning of the text.
				String currMatchStr = text.substring(0, matcher.end());
				if(!TextUtils.isEmpty(paramDateStr)){
					currMatchStr = currMatchStr.replaceFirst(regexStr_all, paramDateStr);
				}
				newStr += currMatchStr;
				lastIndex = matcher.end();
			}
			result = newStr + result.substring(lastIndex);
		}
		return result;
	}
	
	public static String format(String text){
		return formatDate2String(formatToday2String(formatRelativeTime2int(FormatUtil.formatIntString(text))));
	}
}
