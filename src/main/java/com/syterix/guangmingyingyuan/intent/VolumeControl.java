/*
 * Turns a volume intent into changes on the Android music stream. The constructor reads each
 * volume slot that is present and leaves absent ones at -1, or false for mute. execute first
 * applies the mute flag. When not muting, it either sets an absolute or relative volume clamped to
 * the stream's range or, with no positive value, steps the volume one notch.
 */
package com.syterix.guangmingyingyuan.intent;

import android.content.Context;
import android.media.AudioManager;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音量调节
 *
 */
public class VolumeControl extends HubIntent {

	public static final String intentName = "VolumeControl";
	private static final Logger Log = Logger.getLogger(VolumeControl.class);

	/**属性名称：to*/
	public static final String ATTR_TO = "to";
	/**属性名称：up*/
	public static final String ATTR_UP = "up";
	/**属性名称：down*/
	public static final String ATTR_DOWN = "down";
	/**属性名称：percentTo*/
	public static final String ATTR_PERCENT_TO = "percentTo";
	/**属性名称：percentUp*/
	public static final String ATTR_PERCENT_UP = "percentUp";
	/**属性名称：percentDown*/
	public static final String ATTR_PERCENT_DOWN = "percentDown";
	/**属性名称：mute*/
	public static final String ATTR_MUTE = "mute";
	
	/**音量数值*/
	public int to = -1;
	/**音量数值*/
	public int up = -1;
	/**音量数值*/
	public int down = -1;
	/**音量百分比*/
	public int percentTo = -1;
	/**音量百分比*/
	public int percentUp = -1;
	/**音量百分比*/
	public int percentDown = -1;
	/**是否静音*/
	public boolean mute = false;
	
	public VolumeControl(JSONObject json) {
		super(json);
		isSysIntent = true;
		// A slot that exists is read with 0 passed as the default, which keeps a present slot
		// distinct from an absent one that stays -1.
		if(slots != null){
			//解析音量参数
			if(slots.has(ATTR_UP)){
				up = JSONUtils.getInt(slots, ATTR_UP , 0);
			}
			if(slots.has(ATTR_DOWN)){
				down = JSONUtils.getInt(slots, ATTR_DOWN , 0);
			}
			if(slots.has(ATTR_TO)){
				to = JSONUtils.getInt(slots, ATTR_TO , 0);
			}
			if(slots.has(ATTR_PERCENT_TO)){
				percentTo = JSONUtils.getInt(slots, ATTR_PERCENT_TO , 0);
			}
			if(slots.has(ATTR_PERCENT_UP)){
				percentUp = JSONUtils.getInt(slots, ATTR_PERCENT_UP , 0);
			}
			if(slots.has(ATTR_PERCENT_DOWN)){
				percentDown = JSONUtils.getInt(slots, ATTR_PERCENT_DOWN , 0);
			}
			if(slots.has(ATTR_MUTE)){
				mute = JSONUtils.getBoolean(slots, ATTR_MUTE , false);
			}
			
			
		}

	}

	/**
	 * 将intent转换成JSON
	 */
	@Override
	public  JSONObject toJSONObject(){
		JSONObject _jsonObj = super.toJSONObject();
		try {
			_jsonObj.put("intentName", VolumeControl.intentName);
			
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e,Log);
		}
		return _jsonObj;
	}

	public void execute(Context context) {
		if(context != null){
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);  
			// Mute is applied on every call, so any command with mute false also unmutes the
			// stream.
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
			if(!mute){
				// A value of 0 counts only for percentTo and to; up, down and the percent steps
				// must be positive to take this branch.
				if(percentTo >= 0 || percentUp > 0 || percentDown > 0 || to >= 0 || up > 0 || down > 0 ){//有任一有效的音量数值
					int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					Log.info("currVolume=" + currVolume);
					int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					int volume = currVolume;
					// Precedence is percentTo, then to, then the percent steps, then the plain
					// steps, with up winning over down within a pair. Example: maxVolume 15 and
					// percentTo 50 give 15*50/100 = 7 by integer division.
					if(percentTo >= 0){
						volume = maxVolume  * percentTo / 100;
						Log.info("percentTo=" + percentTo + ";maxVolume=" + maxVolume + ";volume=" + volume);
					}else if(to >= 0){
						volume = to;
						Log.info("to=" + to + ";maxVolume=" + maxVolume + ";volume=" + volume);
					}else if(percentUp > 0 || percentDown > 0 ){
						if(percentUp > 0){
							volume = volume + maxVolume * percentUp / 100;
							Log.info("percentUp=" + percentUp + ";maxVolume=" + maxVolume + ";volume=" + volume);
						}else if(percentDown > 0){
							volume = volume - maxVolume * percentDown / 100;
							Log.info("percentDown=" + percentDown + ";maxVolume=" + maxVolume + ";volume=" + volume);
						}
					}else if(up > 0 || down > 0){
						if(up > 0){
							volume = volume + up;
							Log.info("up=" + up + ";maxVolume=" + maxVolume + ";volume=" + volume);
						}else if(down > 0){
							volume = volume - down;
							Log.info("down=" + down + ";maxVolume=" + maxVolume + ";volume=" + volume);
						}
					}
					// Relative changes can overshoot, so the result is clamped to 0..maxVolume
					// before it is set with the system volume bar shown.
					if(volume > maxVolume){
						volume = maxVolume;
					}else if(volume < 0){
						volume = 0;
					}
					Log.info("volume=" + volume);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
				}else{
					// If every step field is non-zero, for example all left at -1, only the mute
					// state is applied again. Otherwise a step slot given as 0 moves the volume
					// one notch: it raises when percentUp or up is 0, and otherwise lowers when
					// percentDown or down is 0.
					if(percentUp != 0 && percentDown != 0 && up != 0 && down != 0){
						audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
					}else{
						if(percentUp == 0 || up == 0 ){
							audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
						}else if(percentDown == 0 || down == 0){
							audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
						}
					}
				}
				
			}
			
		}
	}
}
