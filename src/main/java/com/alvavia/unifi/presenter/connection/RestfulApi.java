/*
 * Holds the request and response shapes and the Retrofit endpoint declarations for a
 * device-control REST service. Each body class is a plain Gson-mapped holder whose @SerializedName
 * keys fix the JSON field names. Each nested interface declares one call, which a Retrofit
 * instance turns into a Call that is sent only when it is executed or enqueued. Most device
 * actions share PUT v1/devices/{id}, and most group actions share PUT v1/group/{id}, so the body,
 * usually its command string, is what tells those requests apart. Authenticated calls take the
 * Authorization header as a ready-made string, and many bodies also repeat the token through
 * BaseBody.
 */
package com.alvavia.unifi.presenter.connection;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvavia.unifi.presenter.controller.SerializableControllerGroup;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public class RestfulApi {
    /**
     * Prefix for Authorization header values; the trailing space separates it from whatever token
     * is appended after it.
     */
    protected static final String BEARER = "Bearer ";
    /**
     * Command strings for the motion settings. They are protected so that code in this package or
     * in subclasses can put them in a body's command field without repeating the literals.
     */
    protected static final String MOTION_SENSITIVITY = "pir_sense";
    protected static final String MOTION_DURATION = "light_on_timeout";
    protected static final String MOTION_ENABLED = "pir_enable";

    /**
     * Reply to the logIn call. Gson fills these fields from the result, apiVersion and
     * access_token keys, and any key missing from the reply leaves its field null.
     */
    public static class LogInResponse {
        @Expose
        @SerializedName("result")
        private String result;

        @Expose
        @SerializedName("apiVersion")
        private String apiVersion;

        @Expose
        @SerializedName("access_token")
        private String access_token;

        public String getResult() {
            return result;
        }

        public String getApiVersion() {
            return apiVersion;
        }

        public String getAccessToken() {
            return access_token;
        }
    }

    /**
     * Body for POST v1/login, serialized as username and password keys. It does not extend
     * BaseBody, so no token key is sent.
     */
    public static class LogInBody {
        @Expose
        @SerializedName("username")
        private String username;

        @Expose
        @SerializedName("password")
        private String password;

        public LogInBody(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * Nests a GroupBody under "group" beside the device string list. For example, new
     * CreateGroupBody(new GroupBody("Kitchen"), List.of("a", "b")) serializes to
     * {"group":{"name":"Kitchen"},"devices":["a","b"]}.
     */
    public static class CreateGroupBody {
        @Expose
        @SerializedName("group")
        private GroupBody group;

        @Expose
        @SerializedName("devices")
        private List<String> devices;

        public CreateGroupBody(GroupBody group, List<String> devices) {
            this.group = group;
            this.devices = devices;
        }

        public GroupBody getGroup() {
            return group;
        }

        public void setGroup(GroupBody group) {
            this.group = group;
        }

        public List<String> getDevices() {
            return devices;
        }

        public void setDevices(List<String> devices) {
            this.devices = devices;
        }
    }

    public static class GroupBody {
        /**
         * The field is named id, but its JSON key is "name", so whatever is passed to the
         * constructor or to setId is sent under "name".
         */
        @Expose
        @SerializedName("name")
        private String id;

        public GroupBody(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * Sent to PUT v1/group/{id}, the same path that UpdateGroupDevicesBody uses. Here value is a
     * plain string, and the inherited token travels alongside it.
     */
    public static class UpdateGroupNameBody extends BaseBody {
        @Expose
        @SerializedName("command")
        private String command;

        @Expose
        @SerializedName("value")
        private String value;

        public UpdateGroupNameBody(String command, String value, String token) {
            super(token);
            this.command = command;
            this.value = value;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Unlike the name update, this body nests a GroupDevicesBody object under value. It has no
     * token key because it does not extend BaseBody.
     */
    public static class UpdateGroupDevicesBody {
        @Expose
        @SerializedName("command")
        private String command;

        @Expose
        @SerializedName("value")
        private GroupDevicesBody value;

        public UpdateGroupDevicesBody(String command, GroupDevicesBody value) {
            this.command = command;
            this.value = value;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public GroupDevicesBody getValue() {
            return value;
        }

        public void setValue(GroupDevicesBody value) {
            this.value = value;
        }
    }

    /**
     * Has no accessors, because Gson reads the private fields directly by reflection. Under Gson's
     * default settings a null list is left out of the JSON, so passing null for add or remove
     * omits that key.
     */
    public static class GroupDevicesBody {
        @Expose
        @SerializedName("add")
        private List<String> add;

        @Expose
        @SerializedName("remove")
        private List<String> remove;


        public GroupDevicesBody(List<String> add, List<String> remove) {
            this.add = add;
            this.remove = remove;
        }
    }

    /**
     * Same JSON shape as UpdateGroupNameBody and CommandStringValueBody: a command string, a
     * string value and the inherited token.
     */
    public static class SetNameBody extends BaseBody {
        @Expose
        @SerializedName("command")
        private String command;

        @Expose
        @SerializedName("value")
        private String value;

        public SetNameBody(String command, String value, String token) {
            super(token);
            this.command = command;
            this.value = value;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public static class PowerBody extends BaseBody {
        @Expose
        @SerializedName("command")
        private String command;

        /**
         * A boxed Integer, although the constructor takes an int, so the field is never null after
         * construction. Only setValue(null) could make the key drop out of the JSON under Gson's
         * defaults.
         */
        @Expose
        @SerializedName("value")
        private Integer value;

        public PowerBody(String command, int value, String token) {
            super(token);
            this.command = command;
            this.value = value;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public Integer getValue() {
            return value;
        }

        public void setValue(Integer value) {
            this.value = value;
        }
    }

    /**
     * Carries only a command, with no value and no token. The Adoption call still sends the
     * Authorization header.
     */
    public static class AdoptionBody {
        @Expose
        @SerializedName("command")
        private String command;

        public AdoptionBody(String command) {
            this.command = command;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }
    }

    /**
     * Same single-command shape as AdoptionBody, sent by FirmwareUpgrade to the shared device
     * path.
     */
    public static class FirmwareUpgradeBody {
        @Expose
        @SerializedName("command")
        private String command;

        public FirmwareUpgradeBody(String command) {
            this.command = command;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }
    }

    /**
     * Used by both GroupDim and GroupPower, and carries no token. Because value is a primitive
     * int, it is always written to the JSON, 0 included.
     */
    public static class GroupDimBody {
        @Expose
        @SerializedName("command")
        private String command;

        @Expose
        @SerializedName("value")
        private int value;

        public GroupDimBody(String command, int value) {
            this.command = command;
            this.value = value;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * Shared by the per-device Synchronization call and the per-group GroupSynchronization call.
     * Only the path differs between them: devices/{id} versus group/{id}.
     */
    public static class SynchronizationBody extends BaseBody {
        @Expose
        @SerializedName("command")
        private String command;

        @Expose
        @SerializedName("value")
        private int value;

        public SynchronizationBody(String command, int value, String token) {
            super(token);
            this.command = command;
            this.value = value;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * Has no command field. RimState sends it to its own path, v1/devices/dimmer/indicator/{id},
     * so the body holds only the value string and the token.
     */
    public static class RimStateBody extends BaseBody {
        @Expose
        @SerializedName("value")
        private String value;

        public RimStateBody(String value, String token) {
            super(token);
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * FactoryResetBody and RebootBody have the same shape, a command plus the inherited token. At
     * the shared device path, only the command string differs between the two requests.
     */
    public static class FactoryResetBody extends BaseBody {
        @Expose
        @SerializedName("command")
        private String command;

        public FactoryResetBody(String command, String token) {
            super(token);
            this.command = command;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }
    }

    /**
     * Serializes exactly like FactoryResetBody; the separate type gives the Reboot interface its
     * own parameter type.
     */
    public static class RebootBody extends BaseBody {
        @Expose
        @SerializedName("command")
        private String command;

        public RebootBody(String command, String token) {
            super(token);
            this.command = command;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }
    }

    /**
     * Used by both SetLinkedDevices on the dimmer path and SetSensorLinkedDevices on the
     * motion-sensor path. Under Gson defaults, a null list serializes as an empty object {}.
     */
    public static class SetLinkedDevicesBody {
        @Expose
        @SerializedName("devices")
        private List<String> devices;

        public SetLinkedDevicesBody(List<String> devices) {
            this.devices = devices;
        }
    }

    /**
     * Reply to GetLinkedDevices. Both fields stay null when the reply lacks their keys, so callers
     * of getDevices must handle null as well as an empty list.
     */
    public static class GetLinkedDevicesResponse {
        @Expose
        @SerializedName("dimmerId")
        private String dimmerId;

        @Expose
        @SerializedName("devices")
        private List<String> devices;

        public String getDimmerId() {
            return dimmerId;
        }

        public List<String> getDevices() {
            return devices;
        }
    }

    /**
     * Same JSON shape as CommandValueBody: a command, an int value and the inherited token.
     */
    public static class BleEnabledBody extends BaseBody {
        @Expose
        @SerializedName("command")
        private String command;

        @Expose
        @SerializedName("value")
        private int value;

        public BleEnabledBody(String command, int value, String token) {
            super(token);
            this.command = command;
            this.value = value;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * Shared by MotionEnabled, MotionSensitivity and MotionDuration, which all use PUT
     * v1/devices/{id}, so the command string separates them. For example, new
     * CommandValueBody(MOTION_SENSITIVITY, 3, t) serializes to command "pir_sense", value 3 and
     * token t.
     */
    public static class CommandValueBody extends BaseBody {
        @Expose
        @SerializedName("command")
        private String command;

        @Expose
        @SerializedName("value")
        private int value;

        public CommandValueBody(String command, int value, String token) {
            super(token);
            this.command = command;
            this.value = value;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    public static class GetPirPolicySyncResponse {
        @Expose
        @SerializedName("Actions")
        private List<GetPirPolicySyncAction> Actions;

        @Expose
        @SerializedName("PostActions")
        private List<GetPirPolicySyncAction> PostActions;

        @Expose
        @SerializedName("id")
        private String id;

        @Expose
        @SerializedName("DeviceId")
        private String DeviceId;

        @Expose
        @SerializedName("createdAt")
        private String createdAt;

        @Expose
        @SerializedName("updatedAt")
        private String updatedAt;

        public List<GetPirPolicySyncAction> getActions() {
            return Actions;
        }

        public List<GetPirPolicySyncAction> getPostActions() {
            return PostActions;
        }
    }

    /**
     * One entry of the Actions or PostActions list. Because value is declared as a String, Gson's
     * string adapter also accepts a numeric or boolean JSON value here and yields its text.
     */
    public static class GetPirPolicySyncAction {
        @Expose
        @SerializedName("target")
        private String target;

        @Expose
        @SerializedName("value")
        private String value;

        @Expose
        @SerializedName("id")
        private String id;

        @Expose
        @SerializedName("PolicyId")
        private String PolicyId;

        @Expose
        @SerializedName("createdAt")
        private String createdAt;

        @Expose
        @SerializedName("updatedAt")
        private String updatedAt;

        public String getTarget() {
            return target;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * String-valued counterpart of CommandValueBody, used by SensorMode and SwitchMode.
     */
    public static class CommandStringValueBody extends BaseBody {
        @Expose
        @SerializedName("command")
        private String command;

        @Expose
        @SerializedName("value")
        private String value;

        public CommandStringValueBody(String command, String value, String token) {
            super(token);
            this.command = command;
            this.value = value;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Body for POST v1/register. Like LogInBody, it carries no token key.
     */
    public static class RegistrationBody {
        @Expose
        @SerializedName("username")
        private String username;

        @Expose
        @SerializedName("password")
        private String password;

        @Expose
        @SerializedName("email")
        private String email;

        @Expose
        @SerializedName("timezone")
        private String timezone;

        @Expose
        @SerializedName("country")
        private String country;

        public RegistrationBody(String username,
                                String password,
                                String email,
                                String timezone,
                                String country) {
            this.username = username;
            this.password = password;
            this.email = email;

            this.timezone = timezone;
            this.country = country;

        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getTimezone() {
            return timezone;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

    }

    /**
     * Superclass for bodies that repeat the session token inside the JSON under "token". Gson
     * serializes inherited fields, so each subclass's JSON gets this key next to its own keys.
     * Subclasses set it by passing the token to super(token), and setToken can replace it later.
     */
    public static class BaseBody {
        @Expose
        @SerializedName("token")
        private String token;

        public BaseBody(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    /**
     * Builds the nested action and postAction objects from four flat arguments. The constructor
     * takes enable before brightness, but Action takes brightness first, so the arguments are
     * swapped when passed on; keep that pairing when editing either signature. For example, (true,
     * 80, false, 0, t) yields action {enable:true, brightness:80}, postAction {enable:false,
     * brightness:0} and token t.
     */
    public static class SetPirPolicySyncBody extends BaseBody {
        @Expose
        @SerializedName("action")
        private Action action;

        @Expose
        @SerializedName("postAction")
        private Action postAction;

        public SetPirPolicySyncBody(
                boolean enable,
                int brightness,
                boolean postEnable,
                int postBrightness,
                String token) {
            super(token);
            action = new Action(brightness, enable);
            postAction = new Action(postBrightness, postEnable);
        }
    }

    /**
     * Private, and built only by SetPirPolicySyncBody; Gson still serializes it through reflection
     * despite the private modifier.
     */
    private static class Action {
        @Expose
        @SerializedName("enable")
        private boolean enable;

        @Expose
        @SerializedName("brightness")
        private int brightness;

        public Action(int brightness, boolean enable) {
            this.brightness = brightness;
            this.enable = enable;
        }
    }

    /**
     * These paths have no leading slash, so Retrofit resolves them relative to the base URL given
     * when the service is built, keeping any path that base URL already has.
     */
    public interface Registration {
        @POST("v1/register")
        Call<ResponseBody> register(@Body RegistrationBody body);
    }

    /**
     * Like Registration, this call sends no Authorization header, but its reply is parsed into the
     * typed LogInResponse rather than returned raw.
     */
    public interface LogIn {
        @POST("v1/login")
        Call<LogInResponse> logIn(@Body LogInBody body);
    }

    /**
     * GET on the bare v1 path with only the header, returning the raw body. The caller must close
     * the ResponseBody it receives.
     */
    public interface Authorization {
        @GET("v1")
        Call<ResponseBody> authorize(@Header("Authorization") String Authorization);
    }

    public interface GetDevices {
        @GET("v1/devices")
        Call<ResponseBody> getDevices(@Header("Authorization") String Authorization);
    }

    /**
     * The converter maps the JSON array straight into SerializableControllerGroup objects, unlike
     * GetDevices, which leaves the raw body for the caller to parse.
     */
    public interface GetGroups {
        @GET("v1/groups")
        Call<List<SerializableControllerGroup>> getGroups(@Header("Authorization") String Authorization);
    }

    /**
     * Shares PUT v1/devices/{id} with SetName, Adoption, FirmwareUpgrade, Synchronization,
     * FactoryReset, Reboot, BleEnabled, the three motion calls, SensorMode and SwitchMode.
     * Retrofit URL-encodes the id before placing it in the path.
     */
    public interface Power {
        @PUT("v1/devices/{id}")
        Call<ResponseBody> power(@Header("Authorization") String Authorization,
                                 @Path("id") String id,
                                 @Body PowerBody body);
    }

    public interface CreateGroup {
        @POST("v1/group")
        Call<ResponseBody> createGroup(@Header("Authorization") String Authorization, @Body CreateGroupBody body);
    }

    /**
     * Same method and path as UpdateGroupDevices, GroupPower, GroupDim and GroupSynchronization;
     * only the body type differs.
     */
    public interface UpdateGroupName {
        @PUT("v1/group/{id}")
        Call<ResponseBody> updateGroupName(@Header("Authorization") String Authorization, @Path("id") String id, @Body UpdateGroupNameBody body);
    }

    public interface UpdateGroupDevices {
        @PUT("v1/group/{id}")
        Call<ResponseBody> updateGroupDevices(@Header("Authorization") String Authorization, @Path("id") String id, @Body UpdateGroupDevicesBody body);
    }

    /**
     * Sends no body; the id in the path alone selects the group.
     */
    public interface DeleteGroup {
        @DELETE("v1/group/{id}")
        Call<ResponseBody> deleteGroup(@Header("Authorization") String Authorization, @Path("id") String id);
    }

    public interface SetName {
        @PUT("v1/devices/{id}")
        Call<ResponseBody> setName(@Header("Authorization") String Authorization,
                                   @Path("id") String id,
                                   @Body SetNameBody body);
    }

    public interface Adoption {
        @PUT("v1/devices/{id}")
        Call<ResponseBody> adopt(@Header("Authorization") String Authorization,
                                 @Path("id") String id,
                                 @Body AdoptionBody body);
    }

    public interface FirmwareUpgrade {
        @PUT("v1/devices/{id}")
        Call<ResponseBody> firmwareUpgrade(@Header("Authorization") String Authorization,
                                           @Path("id") String id,
                                           @Body FirmwareUpgradeBody body);
    }

    /**
     * Declares the same method name, path and body type as GroupDim, so the two produce identical
     * requests. Only the command string a caller puts in GroupDimBody distinguishes them.
     */
    public interface GroupPower {
        @PUT("v1/group/{id}")
        Call<ResponseBody> groupDim(@Header("Authorization") String Authorization,
                                    @Path("id") String id,
                                    @Body GroupDimBody body);
    }

    public interface GroupDim {
        @PUT("v1/group/{id}")
        Call<ResponseBody> groupDim(@Header("Authorization") String Authorization,
                                    @Path("id") String id,
                                    @Body GroupDimBody body);
    }

    public interface Synchronization {
        @PUT("v1/devices/{id}")
        Call<ResponseBody> synchronization(@Header("Authorization") String Authorization,
                                           @Path("id") String id,
                                           @Body SynchronizationBody body);
    }

    public interface GroupSynchronization {
        @PUT("v1/group/{id}")
        Call<ResponseBody> groupSynchronization(@Header("Authorization") String Authorization,
                                                @Path("id") String id,
                                                @Body SynchronizationBody body);
    }

    public interface RimState {
        @PUT("v1/devices/dimmer/indicator/{id}")
        Call<ResponseBody> rimState(@Header("Authorization") String Authorization,
                                    @Path("id") String id,
                                    @Body RimStateBody body);
    }

    public interface FactoryReset {
        @PUT("v1/devices/{id}")
        Call<ResponseBody> factoryReset(@Header("Authorization") String Authorization,
                                        @Path("id") String id,
                                        @Body FactoryResetBody body);
    }

    public interface Reboot {
        @PUT("v1/devices/{id}")
        Call<ResponseBody> reboot(@Header("Authorization") String Authorization,
                                  @Path("id") String id,
                                  @Body RebootBody body);
    }

    public interface GetLinkedDevices {
        @GET("v1/devices/dimmer/devices/{dimmer_id}")
        Call<GetLinkedDevicesResponse> getLinkedDevices(@Header("Authorization") String Authorization,
                                                        @Path("dimmer_id") String dimmerId);
    }

    public interface SetLinkedDevices {
        @PUT("v1/devices/dimmer/devices/{dimmer_id}")
        Call<ResponseBody> setLinkedDevices(@Header("Authorization") String Authorization,
                                            @Path("dimmer_id") String dimmerId,
                                            @Body SetLinkedDevicesBody body);
    }

    public interface BleEnabled {
        @PUT("v1/devices/{id}")
        Call<ResponseBody> bleEnabled(@Header("Authorization") String Authorization,
                                      @Path("id") String id,
                                      @Body BleEnabledBody body);
    }

    public interface MotionEnabled {
        @PUT("v1/devices/{id}")
        Call<ResponseBody> motionEnabled(@Header("Authorization") String Authorization,
                                         @Path("id") String id,
                                         @Body CommandValueBody body);
    }

    public interface MotionSensitivity {
        @PUT("v1/devices/{id}")
        Call<ResponseBody> motionSensitivity(@Header("Authorization") String Authorization,
                                             @Path("id") String id,
                                             @Body CommandValueBody body);
    }

    public interface MotionDuration {
        @PUT("v1/devices/{id}")
        Call<ResponseBody> motionDuration(@Header("Authorization") String Authorization,
                                          @Path("id") String id,
                                          @Body CommandValueBody body);
    }

    /**
     * Same body type and method name as SetLinkedDevices but a different path, whose placeholder
     * here is id.
     */
    public interface SetSensorLinkedDevices {
        @PUT("v1/devices/motion_sensor_devices/{id}")
        Call<ResponseBody> setLinkedDevices(@Header("Authorization") String Authorization,
                                            @Path("id") String id,
                                            @Body SetLinkedDevicesBody body);
    }

    /**
     * GetPirPolicySync and SetPirPolicySync read and write the same motion-sensor-policies/{id}
     * resource. The GET reply holds actions as lists, while the PUT sends a single action object
     * and a single postAction object.
     */
    public interface GetPirPolicySync {
        @GET("v1/motion-sensor-policies/{id}")
        Call<GetPirPolicySyncResponse> getPirPolicySync(@Header("Authorization") String Authorization,
                                                        @Path("id") String id);
    }

    public interface SetPirPolicySync {
        @PUT("v1/motion-sensor-policies/{id}")
        Call<ResponseBody> setPirPolicySync(@Header("Authorization") String Authorization,
                                            @Path("id") String id,
                                            @Body SetPirPolicySyncBody body);
    }

    /**
     * SensorMode and SwitchMode are declared identically apart from their names. Both send a
     * CommandStringValueBody to the shared device path.
     */
    public interface SensorMode {
        @PUT("v1/devices/{id}")
        Call<ResponseBody> sensorMode(@Header("Authorization") String Authorization,
                                      @Path("id") String id,
                                      @Body CommandStringValueBody body);
    }

    public interface SwitchMode {
        @PUT("v1/devices/{id}")
        Call<ResponseBody> switchMode(@Header("Authorization") String Authorization,
                                      @Path("id") String id,
                                      @Body CommandStringValueBody body);
    }
}
