/*
 * Base class for the voice intents. It wraps a slots JSON object and rewrites "format_" keys on
 * construction. getHubIntent builds the matching subclass by reading each listed class's public
 * static intentName field through reflection and calling its JSONObject constructor. Subclasses
 * add their name in toJSONObject and override execute.
 */
package com.syterix.guangmingyingyuan.intent;

import android.content.Context;
import android.text.TextUtils;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HubIntent {
	private static final Logger Log = Logger.getLogger(HubIntent.class);

	public final static String ATTR_INTENT_NAME = "intentName";
	public final static String ATTR_SLOTS = "slots";

	/**
	 * Searched in this order by getHubIntent, and the first class whose intentName matches wins; a
	 * class not listed here can never be created by name.
	 */
	private final static Class<?>[] IntentClazzs = new Class[] { 
		Back.class,
		BackHome.class,
	    Exit.class,
		FastForword.class,
		FastRewind.class,
		NextGe.class,
		Pause.class,
	    Play.class,
	    PreviousGe.class,
	    SearchVOD.class,
	    Seek.class,
	    VolumeControl.class,
		Navigation.class
	};

	public JSONObject slots;
	public boolean isSysIntent = false;

	public HubIntent() {
	}

	/**
	 * The given object is stored and then modified in place. A string slot "format_second" is
	 * removed and put back as "second" with its value run through REModuleUtils.format;
	 * substring(7) strips the seven characters of "format_". An existing plain key of the same
	 * name is overwritten, and non-string values are left alone.
	 */
	public HubIntent(JSONObject jsonObject) {
		slots = jsonObject;
		//JSON 格式原词典中的variable格式变量，会以format_格式返回，我们需要将它的值提前格式化一下
		if (slots != null) {
			// names() returns a separate array, so removing and putting keys inside the loop does
			// not disturb the iteration.
			JSONArray slotNames = slots.names();
			if (slotNames != null && slotNames.length() > 0) {
				for (int i = 0; i < slotNames.length(); i++) {
					String slotName = JSONUtils.getString(slotNames, i);
					if (!TextUtils.isEmpty(slotName)) {
						if (slots.opt(slotName) instanceof String) {
							String slotValue = JSONUtils.getString(slots,
									slotName);
							if (slotName.startsWith("format_")) {
								slots.remove(slotName);
								if (!TextUtils.isEmpty(slotValue)) {
									slotValue = REModuleUtils
											.format(slotValue);
								}
								try {
									slots.put(slotName.substring(7), slotValue);
								} catch (JSONException e) {
									ConfigureLog4J.printStackTrace(e,Log);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Produces {"slots": {...}}, or an empty object when slots is null.
	 */
	public JSONObject toJSONObject() {
		JSONObject data = new JSONObject();
		try {
			if (slots != null)
				data.put(ATTR_SLOTS, slots);
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e,Log);
		}
		return data;
	}

	/**
	 * Returns null for an empty name, for a name that no listed class declares, or when
	 * construction fails with a reflection exception; the exception is logged and the search
	 * carries on.
	 */
	public static HubIntent getHubIntent(String intentName, JSONObject slots) {
		HubIntent hubIntent = null;
		if (!TextUtils.isEmpty(intentName)) {
			synchronized (IntentClazzs) {
				for (Class<?> intentClazz : IntentClazzs) {
					try {
						Field filed = null;
						Field[] fs = intentClazz.getFields();
						for (Field f : fs) {
							if (f.getName().contentEquals("intentName")) {
								filed = f;
								break;
							}
						}
						if (filed != null) {
							// The field is static, so the argument passed to get is ignored.
							String tmpIntentName = (String) filed
									.get(intentClazz);
							if (!TextUtils.isEmpty(intentName)
									&& !TextUtils.isEmpty(tmpIntentName)) {
								if (tmpIntentName.contentEquals(intentName)) {
									Constructor<?> ctor = null;
									ctor = intentClazz
											.getConstructor(JSONObject.class);
									// An exception thrown by the subclass constructor arrives
									// wrapped in InvocationTargetException and is caught below,
									// leaving hubIntent null.
									hubIntent = (HubIntent) ctor
											.newInstance(slots);
									break;
								}
							}
						}
					} catch (IllegalAccessException e) {
						ConfigureLog4J.printStackTrace(e,Log);
					} catch (NoSuchMethodException e) {
						ConfigureLog4J.printStackTrace(e,Log);
					} catch (InstantiationException e) {
						ConfigureLog4J.printStackTrace(e,Log);
					} catch (InvocationTargetException e) {
						ConfigureLog4J.printStackTrace(e,Log);
					}
				}
			}
		}
		return hubIntent;
	}

	public void execute(Context context) {

	}
}
