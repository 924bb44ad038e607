/*
 * SQL templates for String.format, one group per table: device, device_group, wifi, controller,
 * account and statistics. Each placeholder list must match, in count and order, the argument list
 * the storage passes, and every %d needs an integer argument or String.format throws. Text columns
 * that may be null use NULLIF('%s', 'null'): String.format writes a null argument as the text
 * null, which NULLIF turns into SQL NULL. Each single-row SELECT is its list SELECT with a WHERE
 * clause appended, so both return the same columns in the same order, and readers index those
 * columns by position.
 */
package com.alvavia.unifi.model.utility;

/**
 * SQL commands of the storages, for String.format():
 * text values go between single quotes (pass them through Utility.getValidString() when users type them),
 * the extended columns (from database version 2, kept for later use) take null as SQL NULL,
 * and the text columns that may be null (a picture, an access token, a dimmer's devices) store NULL for it.
 */
public class Command {

    // Device table (DatabaseStorage)
    public static final String CREATE_DEVICE_TABLE_COMMAND =
            "CREATE TABLE IF NOT EXISTS device ("
            + "product INTEGER, "
            + "name TEXT, "
            + "ip TEXT, "
            + "mac TEXT PRIMARY KEY, "
            + "showing_name TEXT, "
            + "devices_name TEXT, "
            + "pass_code TEXT, "
            + "extended_column_1 TEXT, "
            + "extended_column_2 TEXT, "
            + "extended_column_3 TEXT, "
            + "extended_column_4 TEXT, "
            + "extended_column_5 TEXT)";
    /**
     * SQLite ALTER TABLE adds one column per statement, so each column of version 2 has its own
     * command. Run against a table that already has the column (as CREATE_DEVICE_TABLE_COMMAND
     * builds it), SQLite rejects the statement with a duplicate column error.
     */
    public static final String UPGRADE_DEVICE_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_PASS_CODE_COMMAND =
            "ALTER TABLE device ADD COLUMN pass_code TEXT";
    /**
     * The extended columns are filled through bare %s in the insert and update templates, so a
     * null argument becomes the SQL keyword NULL, while any other value must arrive with its own
     * quotes.
     */
    public static final String UPGRADE_DEVICE_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_1_COMMAND =
            "ALTER TABLE device ADD COLUMN extended_column_1 TEXT";
    public static final String UPGRADE_DEVICE_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_2_COMMAND =
            "ALTER TABLE device ADD COLUMN extended_column_2 TEXT";
    public static final String UPGRADE_DEVICE_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_3_COMMAND =
            "ALTER TABLE device ADD COLUMN extended_column_3 TEXT";
    public static final String UPGRADE_DEVICE_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_4_COMMAND =
            "ALTER TABLE device ADD COLUMN extended_column_4 TEXT";
    public static final String UPGRADE_DEVICE_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_5_COMMAND =
            "ALTER TABLE device ADD COLUMN extended_column_5 TEXT";
    /** product, name, ip, mac, showing name, devices name, pass code, extended columns 1 to 5 **/
    public static final String INSERT_DEVICE_COMMAND =
            "INSERT INTO device (product, name, ip, mac, showing_name, devices_name, pass_code, "
            + "extended_column_1, extended_column_2, extended_column_3, extended_column_4, extended_column_5) "
            + "VALUES (%d, '%s', '%s', '%s', '%s', NULLIF('%s', 'null'), '%s', %s, %s, %s, %s, %s)";
    /** product, ip, mac, showing name, devices name, pass code, extended columns 1 to 5; where mac **/
    public static final String UPDATE_DEVICE_COMMAND =
            "UPDATE device SET product = %d, ip = '%s', mac = '%s', showing_name = '%s', devices_name = NULLIF('%s', 'null'), "
            + "pass_code = '%s', extended_column_1 = %s, extended_column_2 = %s, extended_column_3 = %s, "
            + "extended_column_4 = %s, extended_column_5 = %s WHERE mac = '%s'";
    /** where mac **/
    public static final String DELETE_DEVICE_COMMAND = "DELETE FROM device WHERE mac = '%s'";
    /**
     * Seven columns, at positions 0 product, 1 name, 2 ip, 3 mac, 4 showing_name, 5 devices_name,
     * 6 pass_code; the extended columns are not read back. UPDATE_DEVICE_COMMAND takes twelve
     * arguments, and the last one is the mac to match.
     */
    public static final String GET_DEVICE_LIST_COMMAND =
            "SELECT product, name, ip, mac, showing_name, devices_name, pass_code FROM device";
    /** where mac **/
    public static final String GET_DEVICE_COMMAND = GET_DEVICE_LIST_COMMAND + " WHERE mac = '%s'";

    // Group table (DatabaseStorage)
    public static final String CREATE_GROUP_TABLE_COMMAND =
            "CREATE TABLE IF NOT EXISTS device_group ("
            + "name TEXT PRIMARY KEY, "
            + "showing_name TEXT, "
            + "devices_name TEXT, "
            + "extended_column_1 TEXT, "
            + "extended_column_2 TEXT, "
            + "extended_column_3 TEXT, "
            + "extended_column_4 TEXT, "
            + "extended_column_5 TEXT)";
    /**
     * The device_group upgrade adds only the five extended columns, because the group table has no
     * pass code.
     */
    public static final String UPGRADE_GROUP_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_1_COMMAND =
            "ALTER TABLE device_group ADD COLUMN extended_column_1 TEXT";
    public static final String UPGRADE_GROUP_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_2_COMMAND =
            "ALTER TABLE device_group ADD COLUMN extended_column_2 TEXT";
    public static final String UPGRADE_GROUP_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_3_COMMAND =
            "ALTER TABLE device_group ADD COLUMN extended_column_3 TEXT";
    public static final String UPGRADE_GROUP_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_4_COMMAND =
            "ALTER TABLE device_group ADD COLUMN extended_column_4 TEXT";
    public static final String UPGRADE_GROUP_TABLE_FROM_VERSION1_TO_VERSION2_TO_ADD_EXTENDED_COLUMN_5_COMMAND =
            "ALTER TABLE device_group ADD COLUMN extended_column_5 TEXT";
    /** name, showing name, devices name, extended columns 1 to 5 **/
    public static final String INSERT_GROUP_COMMAND =
            "INSERT INTO device_group (name, showing_name, devices_name, extended_column_1, extended_column_2, "
            + "extended_column_3, extended_column_4, extended_column_5) VALUES ('%s', '%s', '%s', %s, %s, %s, %s, %s)";
    /** showing name, devices name, extended columns 1 to 5; where name **/
    public static final String UPDATE_GROUP_COMMAND =
            "UPDATE device_group SET showing_name = '%s', devices_name = '%s', extended_column_1 = %s, "
            + "extended_column_2 = %s, extended_column_3 = %s, extended_column_4 = %s, extended_column_5 = %s "
            + "WHERE name = '%s'";
    /** where name **/
    public static final String DELETE_GROUP_COMMAND = "DELETE FROM device_group WHERE name = '%s'";
    /**
     * Positions 0 name, 1 showing_name, 2 devices_name. UPDATE_GROUP_COMMAND never sets name, the
     * primary key, so renaming a group key takes a delete and an insert.
     */
    public static final String GET_GROUP_LIST_COMMAND = "SELECT name, showing_name, devices_name FROM device_group";
    /** where name **/
    public static final String GET_GROUP_COMMAND = GET_GROUP_LIST_COMMAND + " WHERE name = '%s'";

    // Wifi table (DatabaseStorage)
    public static final String CREATE_WIFI_TABLE_COMMAND =
            "CREATE TABLE IF NOT EXISTS wifi (name TEXT PRIMARY KEY, encryption INTEGER, password TEXT)";
    /** name, encryption, password **/
    public static final String INSERT_WIFI_COMMAND =
            "INSERT OR REPLACE INTO wifi (name, encryption, password) VALUES ('%s', %d, '%s')";
    /**
     * No WHERE clause: every saved network comes back. INSERT_WIFI_COMMAND is INSERT OR REPLACE on
     * the name key, so saving a name again overwrites its encryption and password, and no update
     * or delete template exists for this table.
     */
    public static final String GET_WIFI_COMMAND = "SELECT name, encryption, password FROM wifi";

    // Controller table (ControllerStorage)
    public static final String CREATE_CONTROLLER_TABLE_COMMAND =
            "CREATE TABLE IF NOT EXISTS controller ("
            + "id TEXT PRIMARY KEY, "
            + "ip TEXT, "
            + "name TEXT, "
            + "port TEXT, "
            + "username TEXT, "
            + "password TEXT, "
            + "access_token TEXT, "
            + "expired_time INTEGER, "
            + "extended_column_1 TEXT, "
            + "extended_column_2 TEXT, "
            + "extended_column_3 TEXT, "
            + "extended_column_4 TEXT, "
            + "extended_column_5 TEXT)";
    /** id, ip, name, port, username, password, access token, expired time, extended columns 1 to 5 **/
    public static final String INSERT_CONTROLLER_COMMAND =
            "INSERT INTO controller (id, ip, name, port, username, password, access_token, expired_time, "
            + "extended_column_1, extended_column_2, extended_column_3, extended_column_4, extended_column_5) "
            + "VALUES ('%s', '%s', '%s', '%s', '%s', '%s', NULLIF('%s', 'null'), %d, %s, %s, %s, %s, %s)";
    /** ip, name, port, username, password, access token, expired time, extended columns 1 to 5; where id **/
    public static final String UPDATE_CONTROLLER_COMMAND =
            "UPDATE controller SET ip = '%s', name = '%s', port = '%s', username = '%s', password = '%s', "
            + "access_token = NULLIF('%s', 'null'), expired_time = %d, extended_column_1 = %s, extended_column_2 = %s, "
            + "extended_column_3 = %s, extended_column_4 = %s, extended_column_5 = %s WHERE id = '%s'";
    /** where id **/
    public static final String DELETE_CONTROLLER_COMMAND = "DELETE FROM controller WHERE id = '%s'";
    /**
     * Eight columns; position 6 access_token is NULL when it was saved from a null token, and
     * position 7 expired_time is an INTEGER filled through %d, so it needs a whole number such as
     * a long.
     */
    public static final String GET_CONTROLLER_LIST_COMMAND =
            "SELECT id, ip, name, port, username, password, access_token, expired_time FROM controller";
    /** where id **/
    public static final String GET_CONTROLLER_COMMAND = GET_CONTROLLER_LIST_COMMAND + " WHERE id = '%s'";

    // Account table (AccountStorage)
    public static final String CREATE_ACCOUNT_TABLE_COMMAND =
            "CREATE TABLE IF NOT EXISTS account ("
            + "id TEXT PRIMARY KEY, "
            + "username TEXT, "
            + "mail TEXT, "
            + "password TEXT, "
            + "picture TEXT, "
            + "first_name TEXT, "
            + "last_name TEXT, "
            + "access_token TEXT, "
            + "expired_time INTEGER, "
            + "extended_column_1 TEXT, "
            + "extended_column_2 TEXT, "
            + "extended_column_3 TEXT, "
            + "extended_column_4 TEXT, "
            + "extended_column_5 TEXT)";
    /** id, username, mail, password, picture, first name, last name, access token, expired time, extended columns 1 to 5 **/
    public static final String INSERT_ACCOUNT_COMMAND =
            "INSERT INTO account (id, username, mail, password, picture, first_name, last_name, access_token, "
            + "expired_time, extended_column_1, extended_column_2, extended_column_3, extended_column_4, "
            + "extended_column_5) VALUES ('%s', '%s', '%s', '%s', NULLIF('%s', 'null'), '%s', '%s', NULLIF('%s', 'null'), %d, %s, %s, %s, %s, %s)";
    /** username, mail, password, picture, first name, last name, access token, expired time, extended columns 1 to 5; where id **/
    public static final String UPDATE_ACCOUNT_COMMAND =
            "UPDATE account SET username = '%s', mail = '%s', password = '%s', picture = NULLIF('%s', 'null'), first_name = '%s', "
            + "last_name = '%s', access_token = NULLIF('%s', 'null'), expired_time = %d, extended_column_1 = %s, "
            + "extended_column_2 = %s, extended_column_3 = %s, extended_column_4 = %s, extended_column_5 = %s "
            + "WHERE id = '%s'";
    /** where id **/
    public static final String DELETE_ACCOUNT_COMMAND = "DELETE FROM account WHERE id = '%s'";
    /**
     * Nine columns. picture and access_token both go through NULLIF, so a value that is literally
     * the text null is also stored as NULL and reads back as null. The statistics templates below
     * take id as text and type and timestamp through %d.
     */
    public static final String GET_ACCOUNT_LIST_COMMAND =
            "SELECT id, username, mail, password, picture, first_name, last_name, access_token, expired_time FROM account";
    /** where id **/
    public static final String GET_ACCOUNT_COMMAND = GET_ACCOUNT_LIST_COMMAND + " WHERE id = '%s'";

    // Statistics table (StatisticsStorage)
    public static final String CREATE_STATISTICS_TABLE_COMMAND =
            "CREATE TABLE IF NOT EXISTS statistics ("
            + "id TEXT, "
            + "type INTEGER, "
            + "timestamp INTEGER, "
            + "current INTEGER, "
            + "voltage INTEGER, "
            + "consumption REAL, "
            + "PRIMARY KEY (id, type, timestamp))";
    /** id, type, timestamp, current, voltage, consumption **/
    public static final String INSERT_STATISTICS_COMMAND =
            "INSERT OR REPLACE INTO statistics (id, type, timestamp, current, voltage, consumption) "
            + "VALUES ('%s', %d, %d, %d, %d, %s)";
    /** where id, type, timestamp **/
    public static final String DELETE_STATISTICS_COMMAND =
            "DELETE FROM statistics WHERE id = '%s' AND type = %d AND timestamp = %d";
    /** where id **/
    public static final String CLEAR_STATISTICS_COMMAND = "DELETE FROM statistics WHERE id = '%s'";
    /** where id, type **/
    public static final String GET_STATISTICS_COMMAND =
            "SELECT id, type, timestamp, current, voltage, consumption FROM statistics "
            + "WHERE id = '%s' AND type = %d ORDER BY timestamp";
}
