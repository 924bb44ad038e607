package com.alvavia.unifi.presenter.utility;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Configuration {
    private static final String TAG = "Configuration";

    /** Regular expression of a LED device name (discovered host name or BLE advertisement name) -> its model name, the prefix of the device's default name **/
    public static final Map<String, String> MODEL_NAME_MAP;
    /** Regular expression of a Cloud Key BLE advertisement name -> its model name **/
    public static final Map<String, String> CLOUD_KEY_NAME_MAP;
    /** Regular expression of a device host name -> its product **/
    public static final Map<String, Device.Product> PRODUCT_NAME_MAP;
    /** Product -> the name the device list shows for it **/
    public static final Map<Device.Product, String> PRODUCT_SHOWING_NAME_MAP;

    static {
        Map<String, String> modelNameMap = new LinkedHashMap<>();
        modelNameMap.put("^ULED-AT", "ULED-AT");
        modelNameMap.put("^ULED-AC", "ULED-AC");
        modelNameMap.put("^UDIM-AT", "UDIM-AT");
        modelNameMap.put("^UDIM-AC", "UDIM-AC");
        modelNameMap.put("^ULEDS-AT", "ULEDS-AT");
        MODEL_NAME_MAP = Collections.unmodifiableMap(modelNameMap);

        Map<String, String> cloudKeyNameMap = new LinkedHashMap<>();
        cloudKeyNameMap.put("^UCK-G2-PLUS", "UCK-G2-PLUS");
        cloudKeyNameMap.put("^UCK-G2", "UCK-G2");
        CLOUD_KEY_NAME_MAP = Collections.unmodifiableMap(cloudKeyNameMap);

        Map<String, Device.Product> productNameMap = new LinkedHashMap<>();
        productNameMap.put("^ULED-", Device.Product.Light);
        productNameMap.put("^UDIM-", Device.Product.Dimmer);
        productNameMap.put("^ULEDS-", Device.Product.Sensor);
        PRODUCT_NAME_MAP = Collections.unmodifiableMap(productNameMap);

        Map<Device.Product, String> productShowingNameMap = new LinkedHashMap<>();
        productShowingNameMap.put(Device.Product.Light, "Light");
        productShowingNameMap.put(Device.Product.Dimmer, "Dimmer");
        productShowingNameMap.put(Device.Product.Product1, "Product1");
        productShowingNameMap.put(Device.Product.Product2, "Product2");
        productShowingNameMap.put(Device.Product.Sensor, "Sensor");
        PRODUCT_SHOWING_NAME_MAP = Collections.unmodifiableMap(productShowingNameMap);
    }

    /**
     * Get model name from a device name or a model.
     *
     * @param name device name, host name or model
     * @return model name, or name itself if it is not a known model
     */
    public static String getModelName(String name) {
        if (name == null) {
            return "";
        }

        for (Map.Entry<String, String> entry : MODEL_NAME_MAP.entrySet()) {
            Matcher matcher = Pattern.compile(entry.getKey()).matcher(name);
            if (matcher.find()) {
                return entry.getValue();
            }
        }
        return name;
    }
}
