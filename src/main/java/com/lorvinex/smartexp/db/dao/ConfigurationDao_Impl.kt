/*
 * Room's implementation of ConfigurationDao. insert runs on the calling thread through
 * performBlocking, and the other methods suspend through performSuspending. In both calls, the
 * first flag asks for a read-only connection and the second wraps the work in a transaction. The
 * two adapters built in init hold the insert and delete statements. Each query method prepares its
 * own statement, binds its arguments, steps through the rows and closes the statement in finally,
 * even when reading throws.
 */
package com.lorvinex.smartexp.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.lorvinex.smartexp.db.entity.ConfigurationEntity
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "ABSTRACT_SUPER_CALL_WARNING", "DEPRECATION")
public class ConfigurationDao_Impl(
  __db: RoomDatabase,
) : ConfigurationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfConfigurationEntity:
      EntityInsertAdapter<ConfigurationEntity>

  private val __deleteAdapterOfConfigurationEntity:
      EntityDeleteOrUpdateAdapter<ConfigurationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfConfigurationEntity = object :
        EntityInsertAdapter<ConfigurationEntity>() {
      // On a conflict, SQLite deletes the old row and inserts the new one, so only the latest
      // value for that key remains.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `configuration` (`device_guid`,`conf_param_id`,`conf_param_value`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ConfigurationEntity) {
        statement.bindText(1, entity.guid)
        statement.bindLong(2, entity.paramId)
        statement.bindLong(3, entity.paramValue)
      }
    }
    this.__deleteAdapterOfConfigurationEntity = object :
        EntityDeleteOrUpdateAdapter<ConfigurationEntity>() {
      // Matches only device_guid and conf_param_id and ignores the stored value; deleteIfUnchanged
      // adds the value check.
      protected override fun createQuery(): String = "DELETE FROM `configuration` WHERE `device_guid` = ? AND `conf_param_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ConfigurationEntity) {
        statement.bindText(1, entity.guid)
        statement.bindLong(2, entity.paramId)
      }
    }
  }

  public override fun insert(device: ConfigurationEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfConfigurationEntity.insert(_connection, device)
  }

  /**
   * handleMultiple runs the delete once for each entity inside the one transaction. An entity with
   * no matching row deletes nothing, and an empty list changes nothing.
   */
  public override suspend fun deleteAll(configurations: List<ConfigurationEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfConfigurationEntity.handleMultiple(_connection, configurations) 
  }

  public override suspend fun getConfiguredDevices(): List<String> {
    val _sql: String = "SELECT DISTINCT device_guid FROM configuration ORDER BY device_guid ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query returns a single column, so index 0 is read directly. DISTINCT returns a
          // guid that has three parameters only once.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<ConfigurationEntity> {
    // Example order: rows ("b",1), ("a",2), ("a",1) come back as ("a",1), ("a",2), ("b",1).
    val _sql: String = "SELECT * FROM configuration ORDER BY device_guid ASC, conf_param_id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so their position in the table does not matter, and a
        // missing column throws.
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "device_guid")
        val _columnIndexOfParamId: Int = getColumnIndexOrThrow(_stmt, "conf_param_id")
        val _columnIndexOfParamValue: Int = getColumnIndexOrThrow(_stmt, "conf_param_value")
        val _result: MutableList<ConfigurationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConfigurationEntity
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpParamId: Long
          _tmpParamId = _stmt.getLong(_columnIndexOfParamId)
          val _tmpParamValue: Long
          _tmpParamValue = _stmt.getLong(_columnIndexOfParamValue)
          _item = ConfigurationEntity(_tmpGuid,_tmpParamId,_tmpParamValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getDeviceConfigurations(guid: String): List<ConfigurationEntity> {
    val _sql: String = "SELECT * FROM configuration WHERE device_guid = ? ORDER BY conf_param_id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // guid is bound as an argument rather than spliced into the SQL, so its characters are
        // matched literally. An unknown guid yields an empty list.
        _stmt.bindText(_argIndex, guid)
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "device_guid")
        val _columnIndexOfParamId: Int = getColumnIndexOrThrow(_stmt, "conf_param_id")
        val _columnIndexOfParamValue: Int = getColumnIndexOrThrow(_stmt, "conf_param_value")
        val _result: MutableList<ConfigurationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConfigurationEntity
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpParamId: Long
          _tmpParamId = _stmt.getLong(_columnIndexOfParamId)
          val _tmpParamValue: Long
          _tmpParamValue = _stmt.getLong(_columnIndexOfParamValue)
          _item = ConfigurationEntity(_tmpGuid,_tmpParamId,_tmpParamValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM configuration"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step removes every row for every device.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Because all three values are bound, a row whose value changed after it was read does not
   * match. For example, if 5 was read but 7 is now stored, the row stays. A missing row also
   * deletes nothing and raises no error.
   */
  public override suspend fun deleteIfUnchanged(guid: String, paramId: Long, paramValue: Long) {
    val _sql: String = "DELETE FROM configuration WHERE device_guid = ? AND conf_param_id = ? AND conf_param_value = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, guid)
        _stmt.bindLong(2, paramId)
        _stmt.bindLong(3, paramValue)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because this DAO has no Date columns to convert.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
