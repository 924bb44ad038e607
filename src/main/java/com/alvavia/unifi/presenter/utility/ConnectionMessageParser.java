/*
 * Holds the topic paths, JSON payload templates, key names and status codes for a versioned device
 * messaging API, plus static helpers that read single values or whole structures from JSON reply
 * text. Callers pick a request topic, fill the matching payload template with String.format, and
 * send the pair. Replies are then read by handing their text and one of the key constants to a
 * getter. Each getter parses the full message again on every call, so reading several fields from
 * one reply parses it several times. The class keeps no state apart from constants, so its methods
 * can be called in any order.
 */
package com.alvavia.unifi.presenter.utility;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

/**
 * Pure holder of static constants and static parsing helpers with no instance state; nothing here
 * needs an instance.
 */
public class ConnectionMessageParser {
	private static final String TAG = "ConnectionMessageParser";

	// ---------- Ashphalt v2 API: Request ----------
	/**
	 * Device common
	 */
	public static final String GET_DEVICE_STATUS = "v2/req/get/device/status";
	/**
	 * Request topics follow the shape v2/req/{get|set}/{family}/{name}, and the last segment of
	 * each topic matches the target field of its payload template below, e.g.
	 * v2/req/get/device/info pairs with the template whose target is info.
	 */
	public static final String GET_DEVICE_INFO = "v2/req/get/device/info";
	public static final String FACTORY_RESET = "v2/req/set/device/factory_reset";
	public static final String REBOOT = "v2/req/set/device/reboot";
	public static final String SET_COMMAND = "v2/req/set/device/command";
	public static final String REQUEST_BLE_STATUS = "v2/req/set/device/ble_enable";
	public static final String REQUEST_DEVICE_STATISTICS = "v2/req/get/device/statistics";

	public static final String REQUEST_FIRMWARE_UPDATE = "v2/req/set/device/fw_upgrade";
	public static final String REQUEST_FIRMWARE_UPDATE_CHANNEL_CHANGE = "v2/req/set/device/fwup_channel";

	/**
	 * LED lamp/Sensor1 common
	 */
	public static final String REQUEST_LIGHT_SYNCHRONIZATION = "v2/req/set/ledlamp/sync_led";

	/**
	 * LED lamp
	 */
	public static final String SET_LIGHT_POWER = "v2/req/set/ledlamp/output";
	public static final String SET_LIGHT_DIM = "v2/req/set/ledlamp/led";

	/**
	 * Although listed under the lamp section, locate and stop_blink sit under the device path, so
	 * replies to them come back on the device response topic rather than the ledlamp one.
	 */
	public static final String LOCATE_LIGHT = "v2/req/set/device/locate";
	public static final String REQUEST_STOP_LOCATE = "v2/req/set/device/stop_blink";

	public static final String REQUEST_ADD_DIMMER_GROUP = "v2/req/set/ledlamp/add_dimmer_group";
	public static final String REQUEST_DELETE_DIMMER_GROUP = "v2/req/set/ledlamp/delete_dimmer_group";
	public static final String REQUEST_ASSIGN_DIMMER = "v2/req/set/ledlamp/assign_dimmer";
	public static final String REQUEST_REMOVE_DIMMER = "v2/req/set/ledlamp/remove_dimmer";
	public static final String REQUEST_RESTART_DIMMER_CLIENT = "v2/req/set/ledlamp/restart_dimmer";

	/**
	 * Sensor1
	 */
	public static final String REQUEST_SENSOR_SET_GROUP_LIST = "v2/req/set/uleds/light_list";
	public static final String REQUEST_SENSOR_SET_MODE = "v2/req/set/uleds/trigger_mode";
	public static final String REQUEST_SENSOR_DELAY_TIME = "v2/req/set/uleds/delay_trigger_duration";
	public static final String REQUEST_SENSOR_PIR_SENSITIVITY = "v2/req/set/uleds/pir_sense";

	public static final String REQUEST_SENSOR_GET_DAYLIGHT_POLICY = "v2/req/get/uleds/daylight_policy";
	public static final String REQUEST_SENSOR_SET_DAYLIGHT_POLICY = "v2/req/set/uleds/daylight_policy";
	public static final String REQUEST_SENSOR_LIGHT_ON_TIMEOUT = "v2/req/set/uleds/light_on_timeout";
	public static final String REQUEST_SENSOR_GET_PIR_POLICY = "v2/req/get/uleds/pir_policy";
	public static final String REQUEST_SENSOR_SET_PIR_POLICY = "v2/req/set/uleds/pir_policy";
	public static final String REQUEST_SENSOR_INDICATOR_LED = "v2/req/set/uleds/led_indicator";
	public static final String REQUEST_SENSOR_DAYLIGHT_DIM = "v2/req/set/uleds/als_dim";
	public static final String REQUEST_SENSOR_PIR_ENABLE = "v2/req/set/uleds/pir_enable";

	/**
	 * LED Dimmer/ Dimmer Switch
	 */
	public static final String REQUEST_DIMMER_POWER = "v2/req/set/dimmer/dimmer_output";
	public static final String REQUEST_DIMMER_DIM = "v2/req/set/dimmer/dimmer_led";
	public static final String REQUEST_DIMMER_SYNCHRONIZATION = "v2/req/set/dimmer/dimmer_sync_led";
	public static final String REQUEST_DIMMER_SWITCH_MODE = "v2/req/set/dimmer/dimmer_mode";
	public static final String REQUEST_DIMMER_RIM_STATE = "v2/req/set/dimmer/rim_state";
	/**
	 * Listed with the dimmer topics but it is a get under the device path, so it is not matched by
	 * prefixes built from the dimmer family.
	 */
	public static final String REQUEST_DIMMER_LINKED_DEVICES = "v2/req/get/device/linked_devices";
	public static final String REQUEST_DIMMER_LOCATE = "v2/req/set/dimmer/dimmer_locate";
	public static final String REQUEST_DIMMER_SET_GROUP_LIST = "v2/req/set/dimmer/set_group_list";
	public static final String REQUEST_DIMMER_GROUP = "v2/req/set/dimmer/dimmer_group";

	/**
	 * Device common
	 */
	public static final String REQUEST_SAVE_CONFIG = "v2/req/set/device/save_config";

	public static final String REQUEST_ADD_SENSOR_GROUP = "v2/req/set/ledlamp/add_sensor_group";
	public static final String REQUEST_DELETE_SENSOR_GROUP = "v2/req/set/ledlamp/delete_sensor_group";

	/**
	 * Templates are filled with String.format, token first and then any value; ts is the fixed
	 * literal 12345 in every template here, so no argument supplies it. Arguments are inserted
	 * unescaped, so a string containing a double quote or backslash would break the JSON.
	 */
	public static final String PAYLOAD_REQUEST_DEVICE_STATUS = "{\"token\":\"%s\",\"target\":\"status\",\"ts\":12345}";
	public static final String PAYLOAD_REQUEST_DEVICE_INFO = "{\"token\":\"%s\",\"target\":\"info\",\"ts\":12345}";
	/**
	 * Templates whose token field is the fixed text XXXX have no token slot: those without a value
	 * can be sent as is, and those with one take only the value argument.
	 */
	public static final String PAYLOAD_REQUEST_FACTORY_RESET = "{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"factory_reset\"}";
	public static final String PAYLOAD_REQUEST_SAVE_CONFIG = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"save_config\"}";

	public static final String PAYLOAD_REQUEST_SAVE_STATUS = "{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"command\",\"value\":\"%s\"}";
	public static final String PAYLOAD_REQUEST_REBOOT = "{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"reboot\"}";

	public static final String PAYLOAD_REQUEST_FIRMWARE_UPDATE = "{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"fw_upgrade\"}";
	public static final String PAYLOAD_REQUEST_FIRMWARE_UPDATE_CHANNEL_CHANGE = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"fwup_channel\",\"value\":\"%s\"}";
	/**
	 * Here the value slot is not quoted, so the argument must already be valid JSON. For example,
	 * String.format(STATISTICS_PAYLOAD, 3) gives "3", and putting that in here yields
	 * ..."target":"statistics", "value":3}; the space after the comma is harmless to JSON parsers.
	 */
	public static final String PAYLOAD_REQUEST_STATISTICS = "{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"statistics\", \"value\":%s}";
	/**
	 * A %d slot needs an integer argument; passing a String throws
	 * IllegalFormatConversionException. Example: format with ("abc", 1) gives
	 * {"token":"abc","ts":12345,"target":"ble_enable","value":1}.
	 */
	public static final String PAYLOAD_REQUEST_BLE_STATUS = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"ble_enable\",\"value\":%d}";
	public static final String PAYLOAD_REQUEST_DIMMER_LOCATE = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"dimmer_locate\"}";

	public static final String PAYLOAD_REQUEST_LOCATE = "{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"locate\"}";
	public static final String PAYLOAD_REQUEST_STOP_LOCATE = "{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"stop_blink\"}";
	public static final String PAYLOAD_REQUEST_ADD_SENSOR_GROUP = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"add_sensor_group\",\"value\":\"%s\"}";
	public static final String PAYLOAD_REQUEST_DELETE_SENSOR_GROUP = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"delete_sensor_group\",\"value\":\"%s\"}";

	/**
	 * LED lamp/Sensor1 common
	 */
	public static final String PAYLOAD_REQUEST_LIGHT_SYNCHRONIZATION = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"sync_led\"}";

	/**
	 * LED lamp
	 */
	public static final String PAYLOAD_REQUEST_LIGHT_POWER = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"output\",\"value\":%s}";
	/**
	 * The power template above inserts its value with an unquoted %s, so the caller's text becomes
	 * a raw JSON literal, while this dim template needs an integer for its %d slot.
	 */
	public static final String PAYLOAD_REQUEST_LIGHT_DIM = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"led\",\"value\":%d}";

	public static final String PAYLOAD_REQUEST_ADD_DIMMER_GROUP = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"add_dimmer_group\",\"value\":\"%s\"}";
	public static final String PAYLOAD_REQUEST_DELETE_DIMMER_GROUP = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"delete_dimmer_group\",\"value\":\"%s\"}";
	/**
	 * The space before the quoted value is whitespace between JSON tokens and does not change the
	 * parsed value.
	 */
	public static final String PAYLOAD_REQUEST_ASSIGN_DIMMER = "{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"assign_dimmer\",\"value\": \"%s\"}";
	public static final String PAYLOAD_REQUEST_REMOVE_DIMMER = "{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"remove_dimmer\",\"value\": \"%s\"}";
	public static final String PAYLOAD_REQUEST_DIMMER_LINKED_DEVICES = "{\"token\":\"%s\",\"target\":\"linked_devices\",\"ts\":12345}";
	public static final String PAYLOAD_RESTART_DIMMER_CLIENT = "{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"restart_dimmer\"}";

	/**
	 * Sensor1
	 */
	public static final String PAYLOAD_REQUEST_SENSOR_SET_GROUP_LIST = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"light_list\",\"value\":\"%s\"}";
	public static final String PAYLOAD_REQUEST_SENSOR_SET_MODE = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"trigger_mode\",\"value\":\"%s\"}";
	public static final String PAYLOAD_REQUEST_SENSOR_DELAY_TIME = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"delay_trigger_duration\",\"value\":\"%s\"}";
	public static final String PAYLOAD_REQUEST_SENSOR_PIR_SENSITIVITY = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"pir_sense\",\"value\":%d}";
	public static final String PAYLOAD_REQUEST_SENSOR_GET_DAYLIGHT_POLICY = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"daylight_policy\"}";
	/**
	 * The value is fixed at the string "0", so this template takes only the token argument.
	 */
	public static final String PAYLOAD_REQUEST_SENSOR_SET_DAYLIGHT_POLICY = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"daylight_policy\",\"value\":\"0\"}";
	public static final String PAYLOAD_REQUEST_SENSOR_LIGHT_ON_TIMEOUT = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"light_on_timeout\",\"value\":\"%s\"}";
	public static final String PAYLOAD_REQUEST_SENSOR_GET_PIR_POLICY = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"pir_policy\"}";
	/**
	 * Takes five arguments in order: token, then two output/led pairs joined by a bar. Example:
	 * format("abc", "1", 100, "0", 0) gives the value "output=1,led=100|output=0,led=0"; each led
	 * slot is %d and needs an integer.
	 */
	public static final String PAYLOAD_REQUEST_SENSOR_SET_PIR_POLICY = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"pir_policy\",\"value\":\"output=%s,led=%d|output=%s,led=%d\"}";
	public static final String PAYLOAD_REQUEST_SENSOR_INDICATOR_LED = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"led_indicator\",\"value\":%d}";
	public static final String PAYLOAD_REQUEST_SENSOR_DAYLIGHT_DIM = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"als_dim\",\"value\":\"%s\"}";
	public static final String PAYLOAD_REQUEST_SENSOR_PIR_ENABLE = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"pir_enable\",\"value\":\"%s\"}";

	/**
	 * LED Dimmer/ Dimmer Switch
	 */
	public static final String PAYLOAD_REQUEST_DIMMER_POWER = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"dimmer_output\",\"value\":%s}";
	public static final String PAYLOAD_REQUEST_DIMMER_DIM = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"dimmer_led\",\"value\":%d}";
	/**
	 * target comes before ts in this template, which makes no difference to a JSON reader since
	 * object key order carries no meaning.
	 */
	public static final String PAYLOAD_REQUEST_DIMMER_SYNCHRONIZATION = "{\"token\":\"%s\",\"target\":\"dimmer_sync_led\",\"ts\":12345,\"value\":%d}";
	public static final String PAYLOAD_REQUEST_DIMMER_SWITCH_MODE = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"dimmer_mode\",\"value\":\"%s\"}";
	public static final String PAYLOAD_REQUEST_DIMMER_RIM_STATE = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"rim_state\",\"value\":\"%s\"}";
	public static final String PAYLOAD_REQUEST_DIMMER_SET_GROUP_LIST = "{\"token\":\"%s\",\"ts\":12345,\"target\":\"set_group_list\",\"value\":\"%s\"}";
	public static final String PAYLOAD_REQUEST_DIMMER_GROUP = "{\"token\":\"XXXX\",\"ts\":12345,\"target\":\"dimmer_group\",\"value\":\"%s\"}";

	public static final String DEFAULT_LOCATE_CONFIG = "500 5";
	public static final String DEFAULT_STOP_LOCATE_CONFIG = "500 0";

	// ---------- Ashphalt v2 API: Response ----------
	public static final String RESPONSE_CATEGORY = "target";
	/**
	 * Key names inside a reply: the target field says which request the reply answers and rsp
	 * holds its value.
	 */
	public static final String RESPONSE_VALUE = "rsp";

	/**
	 * Reply topics mirror the request ones with req replaced by rsp, so a prefix such as
	 * v2/rsp/set/dimmer covers every dimmer set reply.
	 */
	public static final String RESPONSE_DEVICE = "v2/rsp/get/device";
	/**
	 * These three begin with response/ rather than v2/rsp/, so prefix checks against the v2
	 * response constants do not match them.
	 */
	public static final String RESPONSE_GET_DEVICE_STATUS = "response/get/device/status";
	public static final String RESPONSE_GET_DEVICE_INFO = "response/get/device/info";
	public static final String RESPONSE_STATISTICS = "response/get/device/statistics";
	public static final String RESPONSE_SENSOR_GET = "v2/rsp/get/uleds";
	public static final String RESPONSE_LIGHT = "v2/rsp/set/ledlamp";
	public static final String RESPONSE_SENSOR = "v2/rsp/set/uleds";
	public static final String RESPONSE_DIMMER = "v2/rsp/set/dimmer";
	public static final String RESPONSE_SET_DEVICE = "v2/rsp/set/device";

	// ---------- PAYLOAD_REQUEST_STATISTICS API : Request ----------
	public static final String UPTIME = "uptime";
	public static final String SAVE_STATE = "nohup save_light_states.sh";
	/**
	 * Format for the statistics value slot; it renders an integer as bare digits so the result
	 * stays a JSON number in the unquoted slot of PAYLOAD_REQUEST_STATISTICS.
	 */
	public static final String STATISTICS_PAYLOAD = "%d";
	public static final String BLE_ENABLED = "ble_enable";

	// ---------- PAYLOAD_REQUEST_DEVICE_INFO API : Request ----------
	public static final String MODEL = "model";
	public static final String FIRMWARE = "version";
	public static final String FIRMWARE_NEW_VERSION = "devfw_upgrade";
	public static final String FIRMWARE_STATE = "devfw_state";

	// ---------- PAYLOAD_REQUEST_STATISTICS API : Response ----------
	public static final String POWER = "power";
	public static final String ENERGY = "energy";
	public static final String DEVICE_STATUS = "status";
	public static final String DEVICE_INFO = "info";
	public static final String OUTGOING_INTERFACE = "outgoing_iface";
	public static final String LINKED_SSID = "linked_ssid";
	public static final String LINKED_QUALITY = "link_quality";
	public static final String EXTERNAL = "eot-extr";
	public static final String INTERNAL = "eot-intr";
	public static final String EXTERNAL_BETA = "eot-extb";
	public static final String INTERNAL_BETA = "eot-intb";
	public static final String CLEAN = "clean";
	public static final String ACCUMULATION = "ACCUM";
	public static final String STATISTICS = "statistics";
	public static final String TOKEN = "token";



	// ---------- Ashphalt v2 API: Other ----------
	public static final int SUCCESS = 200;
	/**
	 * Reply status codes in the HTTP style: 200 marks success and the 4xx values mark rejected
	 * requests or a timeout, read with getInt and RETURN_CODE.
	 */
	public static final int INVALID_PARAMETERS = 401;
	public static final int INVALID_VALUE = 402;
	public static final int INVALID_PERMISSION = 403;
	public static final int INVALID_TOPIC = 404;
	public static final int REQUEST_TIMEOUT = 408;
	public static final int FIRMWARE_UPGRADE_STATE = 30;

	/**
	 * Equals the fallback that getInt, getLong and getDouble return when parsing or lookup fails,
	 * so comparing against it detects a value that was never read.
	 */
	public static final int INT_VALUE_INITIAL_VALUE = -1;

	/**
	 * Same key text as DEVICE_STATUS, so both constants read the same field of a reply.
	 */
	public static final String RETURN_CODE = "status";



	/**
	 * LED lamp/Sensor1 common
	 */

	public static final String LIGHT_SYNCHRONIZATION = "sync_led";
	/**
	 * These key names equal the target values of the matching request templates, e.g. output for
	 * PAYLOAD_REQUEST_LIGHT_POWER and led for PAYLOAD_REQUEST_LIGHT_DIM.
	 */
	public static final String LIGHT_POWER = "output";
	public static final String LIGHT_DIM = "led";

	/**
	 * Sensor1
	 */
	public static final String SENSOR_LIGHT_LIST = "light_list";
	public static final String SENSOR_MODE = "trigger_mode";
	public static final String SENSOR_DELAY_TIME = "delay_trigger_duration";
	public static final String SENSOR_DAYLIGHT_DIM = "als_dim";
	public static final String SENSOR_PIR_ENABLE = "pir_enable";

	public static final String SENSOR_PIR_POLICY = "pir_policy";
	public static final String SENSOR_PIR_POLICY_ACTIONS = "actions";
	public static final String SENSOR_PIR_POLICY_POST_ACTIONS = "post_actions";
	public static final String SENSOR_PIR_POLICY_VALUE = "value";
	public static final String SENSOR_LIGHT_ON_TIMEOUT = "light_on_timeout";

	/**
	 * Unlike the other sensor keys, this one does not match its request target, which is als_dim.
	 */
	public static final String SENSOR_DAYLIGHT_DIM_VALUE = "group_led";

	public static final String SENSOR_DAYLIGHT_POLICY = "daylight_policy";
	public static final String SENSOR_DAYLIGHT_POLICY_LUX = "als";
	public static final String SENSOR_DAYLIGHT_POLICY_UPDATE_TIMESTAMP = "daylight_cal_time";

	public static final String SENSOR_INDICATOR_LED = "led_indicator";
	public static final String SENSOR_PIR_SENSITIVITY = "pir_sense";
	public static final String SENSOR_LIGHT_DURATION = "light_duration";

	/**
	 * LED Dimmer/ Dimmer Switch
	 */
	public static final String DIMMER_GROUP_ID = "group_id";
	public static final String DIMMER_POWER = "dimmer_output";
	public static final String DIMMER_SWITCH_MODE = "dimmer_mode";
	public static final String DIMMER_SWITCH_MODE_DIMMER = "dimmer";
	public static final String DIMMER_SWITCH_MODE_SWITCH = "switch";
	public static final String DIMMER_MODE = "mode";
	/**
	 * Same text as DIMMER_SWITCH_MODE; either constant reads the same key.
	 */
	public static final String SWITCH_MODE = "dimmer_mode";

	public static final String DIMMER_DIM = "dimmer_led";
	public static final String DIMMER_SYNCHRONIZATION = "dimmer_sync_led";
	public static final String DIMMER_RIM_STATE = "rim_state";
	public static final String DIMMER_CLIENTS = "clients";
	public static final String DIMMER_LINKED_DEVICES = "linked_devices";
	public static final String DEFAULT_DIMMER_GROUP = "GROUP-ALL";

	public static final String TARGET_ASSIGN_DIMMER = "assign_dimmer";
	public static final String TARGET_REMOVE_DIMMER = "remove_dimmer";
	public static final String TARGET_RESTART_DIMMER = "restart_dimmer";

	/**
	 * Returns null when the message is not a JSON object or the key is missing, logging the
	 * message and key. Android's org.json coerces non-string values, so a numeric 5 comes back as
	 * "5".
	 */
	public static String getString(String message, String key){
		String value = null;
		try {
			JSONObject jsonObject = new JSONObject(message);
			value = jsonObject.getString(key);
		} catch (JSONException e) {
			Log.e(TAG, "getString(), get JSONException, message = " + message + ", key = " + key);
		}

		return value;
	}

	/**
	 * Returns -1 on any parse or lookup failure, so a real value of -1 reads the same as a
	 * failure. org.json coerces numeric strings and truncates decimals, so "7" and 7.9 both give
	 * 7.
	 */
	public static int getInt(String message, String key){
		int value = -1;
		try {
			JSONObject jsonObject = new JSONObject(message);
			value = jsonObject.getInt(key);
		} catch (JSONException e) {
			Log.e(TAG, "getInt(), get JSONException, message = " + message + ", key = " + key);
		}

		return value;
	}

	/**
	 * Falls back to false on failure, so a missing key cannot be told apart from an explicit
	 * false. org.json also accepts the strings "true" and "false", ignoring case.
	 */
	public static boolean getBoolean(String message, String key){
		boolean value = false;
		try {
			JSONObject jsonObject = new JSONObject(message);
			value = jsonObject.getBoolean(key);
		} catch (JSONException e) {
			Log.e(TAG, "getInt(), get JSONException, message = " + message + ", key = " + key);
		}

		return value;
	}

	/**
	 * Returns -1 on failure, matching INT_VALUE_INITIAL_VALUE, and accepts numeric strings through
	 * org.json coercion.
	 */
	public static double getDouble(String message, String key){
		double value = -1;
		try {
			JSONObject jsonObject = new JSONObject(message);
			value = jsonObject.getDouble(key);
		} catch (JSONException e) {
			Log.e(TAG, "getDouble(), get JSONException, message = " + message + ", key = " + key);
		}

		return value;
	}

	/**
	 * Same failure rule as getInt, returning -1, but keeps the full 64-bit range, so epoch-style
	 * numbers that would overflow int read correctly.
	 */
	public static long getLong(String message, String key){
		long value = -1;
		try {
			JSONObject jsonObject = new JSONObject(message);
			value = jsonObject.getLong(key);
		} catch (JSONException e) {
			Log.e(TAG, "getLong(), get JSONException, message = " + message + ", key = " + key);
		}

		return value;
	}

	/**
	 * Deserialises a JSON object into a map with Gson; unlike the getters above, malformed JSON is
	 * not caught here and Gson's unchecked JsonSyntaxException reaches the caller.
	 */
	public static Map<String, String> getMap(String message){
		HashMap<String, String> map = new HashMap<>();
		Gson gson = new Gson();
		// The empty HashMap only supplies its raw class and is replaced by Gson's result. Because
		// the class carries no value type, Gson chooses types from the JSON itself: numbers arrive
		// as Double and nested objects as LinkedTreeMap, whatever the declared String type says.
		map = gson.fromJson(message, map.getClass());
		return map;
	}

	/**
	 * Deserialises a JSON array into a list whose object elements arrive as Gson LinkedTreeMap
	 * entries; malformed input throws JsonSyntaxException to the caller.
	 */
	public static List<LinkedTreeMap> getList(String message){
		List<LinkedTreeMap> map = new ArrayList<>();
		Gson gson = new Gson();
		// As in getMap, only the raw ArrayList class is passed, so each element's type comes from
		// the JSON: objects become LinkedTreeMap and numbers become Double.
		map =  gson.fromJson(message, map.getClass());
		return map;
	}
}
