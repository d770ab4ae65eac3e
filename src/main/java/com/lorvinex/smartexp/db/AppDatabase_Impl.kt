/*
 * Gives Room the database at schema version 1: table creation and dropping, schema validation and
 * the three DAO implementations. createOpenDelegate returns the delegate used when the file is
 * opened: it runs CREATE_TABLES on a new database, starts the invalidation tracker on each open
 * and compares each table's columns with expectedTables. TABLES feeds dropping, clearing and the
 * invalidation tracker, so a new table must be added to TABLES, CREATE_TABLES and expectedTables
 * together. Each DAO is built once per database instance, on first use.
 */
package com.lorvinex.smartexp.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.lorvinex.smartexp.db.dao.CertificateDao
import com.lorvinex.smartexp.db.dao.CertificateDao_Impl
import com.lorvinex.smartexp.db.dao.ConfigurationDao
import com.lorvinex.smartexp.db.dao.ConfigurationDao_Impl
import com.lorvinex.smartexp.db.dao.DeviceDao
import com.lorvinex.smartexp.db.dao.DeviceDao_Impl

/**
 * The implementation Room.databaseBuilder loads for AppDatabase. The tables and columns are the
 * ones the DAO _Impl classes read and write.
 */
class AppDatabase_Impl : AppDatabase() {
    /**
     * lazy builds the DAO on first access; its default synchronized mode hands concurrent first
     * callers the same object.
     */
    private val _deviceDao: Lazy<DeviceDao> = lazy { DeviceDao_Impl(this) }

    private val _certificateDao: Lazy<CertificateDao> = lazy { CertificateDao_Impl(this) }

    private val _configurationDao: Lazy<ConfigurationDao> = lazy { ConfigurationDao_Impl(this) }

    override fun createOpenDelegate(): RoomOpenDelegate =
        object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
            override fun createAllTables(connection: SQLiteConnection) {
                CREATE_TABLES.forEach { connection.execSQL(it) }
            }

            override fun dropAllTables(connection: SQLiteConnection) {
                // IF EXISTS lets dropping go ahead for tables that were never created.
                TABLES.forEach { connection.execSQL("DROP TABLE IF EXISTS `$it`") }
            }

            override fun onCreate(connection: SQLiteConnection) {}

            override fun onOpen(connection: SQLiteConnection) {
                // Needed on each open so observers of these tables, such as LiveData queries, are
                // told about writes.
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            override fun onPostMigrate(connection: SQLiteConnection) {}

            // Each table found in the file must have exactly the expected columns.
            override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
                for (expected in expectedTables()) {
                    // Example: if the device table on disk lacks the bearing column, found differs
                    // from expected and the result below is invalid, with both column sets in the
                    // message.
                    val found = TableInfo.read(connection, expected.name)
                    if (expected != found) {
                        return ValidationResult(false, "${expected.name}(com.lorvinex.smartexp.db).\n Expected:\n$expected\n Found:\n$found")
                    }
                }
                return ValidationResult(true, null)
            }
        }

    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), *TABLES)

    override fun clearAllTables() {
        // false tells performClear there are no foreign keys to handle while it empties the
        // tables.
        super.performClear(false, *TABLES)
    }

    override fun deviceDao(): DeviceDao = _deviceDao.value

    override fun certificateDao(): CertificateDao = _certificateDao.value

    override fun configurationDao(): ConfigurationDao = _configurationDao.value

    private companion object {
        const val IDENTITY_HASH = "76ec7af9637373570ab411f32da83847"

        /**
         * The names here must match the ones in CREATE_TABLES and expectedTables.
         */
        val TABLES = arrayOf("device", "certificate", "configuration")

        /**
         * A configuration row is keyed by the pair of device guid and parameter id, so each device
         * holds one value per parameter; certificate ids come from AUTOINCREMENT.
         */
        val CREATE_TABLES = listOf(
            "CREATE TABLE IF NOT EXISTS `device` (`guid` TEXT NOT NULL, `short_id` INTEGER NOT NULL, `name` TEXT, `name_modified` INTEGER, `latitude` REAL, `longitude` REAL, `bearing` REAL, `location_modified` INTEGER, `device_state` TEXT, `device_type` INTEGER, `modified` INTEGER, PRIMARY KEY(`guid`))",
            "CREATE TABLE IF NOT EXISTS `certificate` (`certificate` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `configuration` (`device_guid` TEXT NOT NULL, `conf_param_id` INTEGER NOT NULL, `conf_param_value` INTEGER NOT NULL, PRIMARY KEY(`device_guid`, `conf_param_id`))"
        )

        /**
         * The defaults describe a nullable column outside the primary key; primaryKeyPosition is
         * 1-based for key columns, e.g. 2 for conf_param_id.
         */
        fun column(name: String, type: String, notNull: Boolean = false, primaryKeyPosition: Int = 0) =
            TableInfo.Column(name, type, notNull, primaryKeyPosition, null, TableInfo.CREATED_FROM_ENTITY)

        fun table(name: String, vararg columns: TableInfo.Column) =
            TableInfo(name, columns.associateBy { it.name }, emptySet(), emptySet())

        fun expectedTables() = listOf(
            table("device",
                column("guid", "TEXT", true, 1), column("short_id", "INTEGER", true),
                column("name", "TEXT"), column("name_modified", "INTEGER"),
                column("latitude", "REAL"), column("longitude", "REAL"), column("bearing", "REAL"),
                column("location_modified", "INTEGER"), column("device_state", "TEXT"),
                column("device_type", "INTEGER"), column("modified", "INTEGER")),
            table("certificate", column("certificate", "TEXT", true), column("id", "INTEGER", true, 1)),
            table("configuration",
                column("device_guid", "TEXT", true, 1), column("conf_param_id", "INTEGER", true, 2),
                column("conf_param_value", "INTEGER", true))
        )
    }
}
