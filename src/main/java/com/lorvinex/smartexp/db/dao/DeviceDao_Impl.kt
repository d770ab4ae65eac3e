/*
 * Maps device rows in the SQLite `device` table to and from DeviceEntity objects for the DeviceDao
 * interface, running every statement through the RoomDatabase passed in. Writes go through two
 * adapters built once in init: one for insert-or-replace and one for update keyed by guid. Both
 * bind the same eleven columns in the same order. Reads prepare a SELECT, look up each column's
 * index by name, and copy each row into a DeviceEntity. The reads return either an observed
 * LiveData list, a one-off list, or a single nullable entity. Every write, and all but the
 * LiveData read, comes in a suspending form, and the insert, update and by-guid lookup also come
 * in a blocking form.
 */
package com.lorvinex.smartexp.db.dao

import androidx.lifecycle.LiveData
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.lorvinex.smartexp.db.converter.DateConverter
import com.lorvinex.smartexp.db.entity.DeviceEntity
import java.util.Date
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
class DeviceDao_Impl(
  __db: RoomDatabase,
): DeviceDao {
  /**
   * Database handle that every statement runs through. The adapters below hold only SQL text and
   * bind logic, not a connection.
   */
  private val __db: RoomDatabase

  /**
   * Reused for every insert. Its SQL text and bind positions must agree column for column.
   */
  private val __insertAdapterOfDeviceEntity: EntityInsertAdapter<DeviceEntity>

  /**
   * Reused for every update. The statement it holds addresses the row by the entity's guid.
   */
  private val __updateAdapterOfDeviceEntity: EntityDeleteOrUpdateAdapter<DeviceEntity>
  /**
   * The adapters are created once here rather than per call. insert and update only hand them a
   * connection and an entity.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfDeviceEntity = object : EntityInsertAdapter<DeviceEntity>() {
      // OR REPLACE means that when a uniqueness or primary-key constraint conflicts, SQLite
      // deletes the conflicting row and inserts this one, so a call never fails on a duplicate
      // key. The column list order fixes the placeholder numbers 1 to 11 used in bind.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `device` (`guid`,`short_id`,`name`,`name_modified`,`latitude`,`longitude`,`bearing`,`location_modified`,`device_state`,`device_type`,`modified`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Binds one entity to the eleven placeholders. Every nullable property is bound as SQL NULL
      // when absent, so NULL and a stored value stay distinct on read-back.
      protected override fun bind(statement: SQLiteStatement, entity: DeviceEntity) {
        statement.bindText(1, entity.guid)
        // shortId is a non-null Int and is widened to the 64-bit integer the binding API takes.
        statement.bindLong(2, entity.shortId.toLong())
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpName)
        }
        val _tmpNameModified: Boolean? = entity.nameModified
        // Tri-state mapping for a nullable Boolean: true becomes 1, false becomes 0, and null
        // becomes NULL. The readers below reverse this, so all three states survive a round trip.
        val _tmp: Int? = if (_tmpNameModified == null) null else if (_tmpNameModified) 1 else 0
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp.toLong())
        }
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpLongitude)
        }
        // bearing is a Float, but SQLite REAL binding takes a Double. A value such as 12.5f widens
        // exactly and is narrowed back with toFloat on read.
        val _tmpBearing: Float? = entity.bearing
        if (_tmpBearing == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpBearing.toDouble())
        }
        val _tmpLocationModified: Boolean? = entity.locationModified
        // Same 1/0/NULL encoding as nameModified, applied to locationModified.
        val _tmp_1: Int? = if (_tmpLocationModified == null) null else if (_tmpLocationModified) 1 else 0
        if (_tmp_1 == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmp_1.toLong())
        }
        val _tmpDeviceState: String? = entity.deviceState
        if (_tmpDeviceState == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpDeviceState)
        }
        val _tmpDeviceType: Int? = entity.deviceType
        if (_tmpDeviceType == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDeviceType.toLong())
        }
        // The Date is turned into a Long by DateConverter.toTimestamp before binding. Whatever
        // Long or null it returns is what lands in the column.
        val _tmpModified: Long? = DateConverter.toTimestamp(entity.modified)
        if (_tmpModified == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpModified)
        }
      }
    }
    this.__updateAdapterOfDeviceEntity = object : EntityDeleteOrUpdateAdapter<DeviceEntity>() {
      // Placeholders 1 to 11 set every column, and placeholder 12 selects the row by guid. The
      // entity's guid fills both 1 and 12, so the matched row keeps its guid and an update can't
      // move a row to a new guid. With OR ABORT, a constraint violation stops the statement and
      // raises an error instead of replacing rows.
      protected override fun createQuery(): String = "UPDATE OR ABORT `device` SET `guid` = ?,`short_id` = ?,`name` = ?,`name_modified` = ?,`latitude` = ?,`longitude` = ?,`bearing` = ?,`location_modified` = ?,`device_state` = ?,`device_type` = ?,`modified` = ? WHERE `guid` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DeviceEntity) {
        // Positions 1 to 11 use exactly the same layout and null handling as the insert adapter's
        // bind.
        statement.bindText(1, entity.guid)
        statement.bindLong(2, entity.shortId.toLong())
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpName)
        }
        val _tmpNameModified: Boolean? = entity.nameModified
        val _tmp: Int? = if (_tmpNameModified == null) null else if (_tmpNameModified) 1 else 0
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp.toLong())
        }
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpLongitude)
        }
        val _tmpBearing: Float? = entity.bearing
        if (_tmpBearing == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpBearing.toDouble())
        }
        val _tmpLocationModified: Boolean? = entity.locationModified
        val _tmp_1: Int? = if (_tmpLocationModified == null) null else if (_tmpLocationModified) 1 else 0
        if (_tmp_1 == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmp_1.toLong())
        }
        val _tmpDeviceState: String? = entity.deviceState
        if (_tmpDeviceState == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpDeviceState)
        }
        val _tmpDeviceType: Int? = entity.deviceType
        if (_tmpDeviceType == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDeviceType.toLong())
        }
        val _tmpModified: Long? = DateConverter.toTimestamp(entity.modified)
        if (_tmpModified == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpModified)
        }
        // The extra twelfth binding feeds the WHERE clause. If no row has this guid, the UPDATE
        // changes nothing.
        statement.bindText(12, entity.guid)
      }
    }
  }

  /**
   * The flags ask for a writable connection (not read-only) inside a transaction, so the insert
   * commits or rolls back as one unit.
   */
  public override suspend fun insert(device: DeviceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDeviceEntity.insert(_connection, device)
  }

  /**
   * Same insert as the suspending form, but the calling thread waits until the transaction
   * finishes.
   */
  public override fun insertBlocking(device: DeviceEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfDeviceEntity.insert(_connection, device)
  }

  /**
   * handle returns the number of rows changed, but it is discarded here, so a caller can't tell a
   * missing guid from a successful update.
   */
  public override suspend fun update(device: DeviceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfDeviceEntity.handle(_connection, device)
  }

  /**
   * Blocking counterpart of update, with the same transaction flags and the same discarded row
   * count.
   */
  public override fun updateBlocking(device: DeviceEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfDeviceEntity.handle(_connection, device)
  }

  /**
   * The LiveData is tied to the invalidation tracker for the `device` table. While it has active
   * observers, the query runs again after writes to that table. The false flag runs the read
   * outside a transaction.
   */
  public override fun getAll(): LiveData<List<DeviceEntity>> {
    // guid breaks ties between equal short_id values so the order is stable. For example, rows
    // (2,"b"), (1,"z"), (2,"a") come out as (1,"z"), (2,"a"), (2,"b").
    val _sql: String = "SELECT * FROM device ORDER BY short_id ASC, guid ASC"
    return __db.invalidationTracker.createLiveData(arrayOf("device"), false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are found by column name once per query, so the reading code does not depend on
        // the table's physical column order. A missing column throws before any row is read.
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfShortId: Int = getColumnIndexOrThrow(_stmt, "short_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfNameModified: Int = getColumnIndexOrThrow(_stmt, "name_modified")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfLocationModified: Int = getColumnIndexOrThrow(_stmt, "location_modified")
        val _columnIndexOfDeviceState: Int = getColumnIndexOrThrow(_stmt, "device_state")
        val _columnIndexOfDeviceType: Int = getColumnIndexOrThrow(_stmt, "device_type")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        // An empty table gives an empty list, not null.
        val _result: MutableList<DeviceEntity> = mutableListOf()
        // step() moves to the next row and returns false once the rows run out, ending the loop.
        while (_stmt.step()) {
          val _item: DeviceEntity
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpShortId: Int
          // The integer is read as a Long and narrowed with toInt to fit the entity's Int
          // property.
          _tmpShortId = _stmt.getLong(_columnIndexOfShortId).toInt()
          // Only guid and shortId go through the constructor. Every other property is assigned
          // afterwards, so the entity must keep those properties mutable.
          _item = DeviceEntity(_tmpGuid,_tmpShortId)
          // Each nullable column is checked with isNull before reading, because a getter on a NULL
          // column would yield a default value instead of null.
          if (_stmt.isNull(_columnIndexOfName)) {
            _item.name = null
          } else {
            _item.name = _stmt.getText(_columnIndexOfName)
          }
          val _tmpNameModified: Int?
          if (_stmt.isNull(_columnIndexOfNameModified)) {
            _tmpNameModified = null
          } else {
            _tmpNameModified = _stmt.getLong(_columnIndexOfNameModified).toInt()
          }
          // Reverses the bind encoding: NULL gives null, 0 gives false, and any other integer,
          // such as 1 or 5, gives true.
          _item.nameModified = _tmpNameModified?.let { it != 0 }
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _item.latitude = null
          } else {
            _item.latitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _item.longitude = null
          } else {
            _item.longitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          if (_stmt.isNull(_columnIndexOfBearing)) {
            _item.bearing = null
          } else {
            // Stored as REAL, read as a Double, and narrowed back to the entity's Float.
            _item.bearing = _stmt.getDouble(_columnIndexOfBearing).toFloat()
          }
          val _tmpLocationModified: Int?
          if (_stmt.isNull(_columnIndexOfLocationModified)) {
            _tmpLocationModified = null
          } else {
            _tmpLocationModified = _stmt.getLong(_columnIndexOfLocationModified).toInt()
          }
          _item.locationModified = _tmpLocationModified?.let { it != 0 }
          if (_stmt.isNull(_columnIndexOfDeviceState)) {
            _item.deviceState = null
          } else {
            _item.deviceState = _stmt.getText(_columnIndexOfDeviceState)
          }
          if (_stmt.isNull(_columnIndexOfDeviceType)) {
            _item.deviceType = null
          } else {
            _item.deviceType = _stmt.getLong(_columnIndexOfDeviceType).toInt()
          }
          val _tmpModified: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfModified)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfModified)
          }
          // The raw Long, or null when the column is NULL, is passed to DateConverter.toDate,
          // which produces the entity's Date.
          _tmpModified = DateConverter.toDate(_tmp)
          _item.modified = _tmpModified
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released whether the loop finishes or a
        // read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns one snapshot list, not an observed one. Later changes to the table are not reflected
   * in the returned list.
   */
  public override suspend fun getAllModified(): List<DeviceEntity> {
    // Keeps only rows whose modified column holds a value, in the same short_id-then-guid order as
    // getAll.
    val _sql: String = "SELECT * FROM device WHERE modified IS NOT NULL ORDER BY short_id ASC, guid ASC"
    // The flags ask for a read-only connection with no transaction around this single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfShortId: Int = getColumnIndexOrThrow(_stmt, "short_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfNameModified: Int = getColumnIndexOrThrow(_stmt, "name_modified")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfLocationModified: Int = getColumnIndexOrThrow(_stmt, "location_modified")
        val _columnIndexOfDeviceState: Int = getColumnIndexOrThrow(_stmt, "device_state")
        val _columnIndexOfDeviceType: Int = getColumnIndexOrThrow(_stmt, "device_type")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _result: MutableList<DeviceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeviceEntity
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpShortId: Int
          _tmpShortId = _stmt.getLong(_columnIndexOfShortId).toInt()
          // Same row-to-entity copy as in getAll: a constructor with two values, then one
          // assignment per remaining column.
          _item = DeviceEntity(_tmpGuid,_tmpShortId)
          if (_stmt.isNull(_columnIndexOfName)) {
            _item.name = null
          } else {
            _item.name = _stmt.getText(_columnIndexOfName)
          }
          val _tmpNameModified: Int?
          if (_stmt.isNull(_columnIndexOfNameModified)) {
            _tmpNameModified = null
          } else {
            _tmpNameModified = _stmt.getLong(_columnIndexOfNameModified).toInt()
          }
          // Same NULL/0/non-zero to null/false/true decoding as in getAll.
          _item.nameModified = _tmpNameModified?.let { it != 0 }
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _item.latitude = null
          } else {
            _item.latitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _item.longitude = null
          } else {
            _item.longitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          if (_stmt.isNull(_columnIndexOfBearing)) {
            _item.bearing = null
          } else {
            _item.bearing = _stmt.getDouble(_columnIndexOfBearing).toFloat()
          }
          val _tmpLocationModified: Int?
          if (_stmt.isNull(_columnIndexOfLocationModified)) {
            _tmpLocationModified = null
          } else {
            _tmpLocationModified = _stmt.getLong(_columnIndexOfLocationModified).toInt()
          }
          _item.locationModified = _tmpLocationModified?.let { it != 0 }
          if (_stmt.isNull(_columnIndexOfDeviceState)) {
            _item.deviceState = null
          } else {
            _item.deviceState = _stmt.getText(_columnIndexOfDeviceState)
          }
          if (_stmt.isNull(_columnIndexOfDeviceType)) {
            _item.deviceType = null
          } else {
            _item.deviceType = _stmt.getLong(_columnIndexOfDeviceType).toInt()
          }
          val _tmpModified: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfModified)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfModified)
          }
          // The modified column is non-null for every row here because of the WHERE clause, but
          // the value still goes through the same converter path.
          _tmpModified = DateConverter.toDate(_tmp)
          _item.modified = _tmpModified
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row whose guid equals the argument, or null when none exists.
   */
  public override suspend fun getDeviceDataByGUID(guid: String): DeviceEntity? {
    // LIMIT 1 stops SQLite after the first match even if several rows share the guid.
    val _sql: String = "SELECT * FROM device WHERE guid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholder numbering starts at 1, and there is a single placeholder for guid.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, guid)
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfShortId: Int = getColumnIndexOrThrow(_stmt, "short_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfNameModified: Int = getColumnIndexOrThrow(_stmt, "name_modified")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfLocationModified: Int = getColumnIndexOrThrow(_stmt, "location_modified")
        val _columnIndexOfDeviceState: Int = getColumnIndexOrThrow(_stmt, "device_state")
        val _columnIndexOfDeviceType: Int = getColumnIndexOrThrow(_stmt, "device_type")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _result: DeviceEntity?
        if (_stmt.step()) {
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpShortId: Int
          _tmpShortId = _stmt.getLong(_columnIndexOfShortId).toInt()
          // The result is built and filled in place, field by field, just as each list item is in
          // the readers above.
          _result = DeviceEntity(_tmpGuid,_tmpShortId)
          if (_stmt.isNull(_columnIndexOfName)) {
            _result.name = null
          } else {
            _result.name = _stmt.getText(_columnIndexOfName)
          }
          val _tmpNameModified: Int?
          if (_stmt.isNull(_columnIndexOfNameModified)) {
            _tmpNameModified = null
          } else {
            _tmpNameModified = _stmt.getLong(_columnIndexOfNameModified).toInt()
          }
          _result.nameModified = _tmpNameModified?.let { it != 0 }
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _result.latitude = null
          } else {
            _result.latitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _result.longitude = null
          } else {
            _result.longitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          if (_stmt.isNull(_columnIndexOfBearing)) {
            _result.bearing = null
          } else {
            _result.bearing = _stmt.getDouble(_columnIndexOfBearing).toFloat()
          }
          val _tmpLocationModified: Int?
          if (_stmt.isNull(_columnIndexOfLocationModified)) {
            _tmpLocationModified = null
          } else {
            _tmpLocationModified = _stmt.getLong(_columnIndexOfLocationModified).toInt()
          }
          _result.locationModified = _tmpLocationModified?.let { it != 0 }
          if (_stmt.isNull(_columnIndexOfDeviceState)) {
            _result.deviceState = null
          } else {
            _result.deviceState = _stmt.getText(_columnIndexOfDeviceState)
          }
          if (_stmt.isNull(_columnIndexOfDeviceType)) {
            _result.deviceType = null
          } else {
            _result.deviceType = _stmt.getLong(_columnIndexOfDeviceType).toInt()
          }
          val _tmpModified: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfModified)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfModified)
          }
          _tmpModified = DateConverter.toDate(_tmp)
          _result.modified = _tmpModified
        } else {
          // No matching row leaves the result null, which is returned to the caller.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and row mapping as getDeviceDataByGUID, but it blocks the calling thread instead of
   * suspending.
   */
  public override fun getDeviceDataByGUIDBlocking(guid: String): DeviceEntity? {
    val _sql: String = "SELECT * FROM device WHERE guid = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The guid is bound before the column lookups, so the statement is fully set up before the
        // first step().
        _stmt.bindText(_argIndex, guid)
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfShortId: Int = getColumnIndexOrThrow(_stmt, "short_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfNameModified: Int = getColumnIndexOrThrow(_stmt, "name_modified")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfLocationModified: Int = getColumnIndexOrThrow(_stmt, "location_modified")
        val _columnIndexOfDeviceState: Int = getColumnIndexOrThrow(_stmt, "device_state")
        val _columnIndexOfDeviceType: Int = getColumnIndexOrThrow(_stmt, "device_type")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _result: DeviceEntity?
        if (_stmt.step()) {
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpShortId: Int
          _tmpShortId = _stmt.getLong(_columnIndexOfShortId).toInt()
          _result = DeviceEntity(_tmpGuid,_tmpShortId)
          if (_stmt.isNull(_columnIndexOfName)) {
            _result.name = null
          } else {
            _result.name = _stmt.getText(_columnIndexOfName)
          }
          val _tmpNameModified: Int?
          if (_stmt.isNull(_columnIndexOfNameModified)) {
            _tmpNameModified = null
          } else {
            _tmpNameModified = _stmt.getLong(_columnIndexOfNameModified).toInt()
          }
          _result.nameModified = _tmpNameModified?.let { it != 0 }
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _result.latitude = null
          } else {
            _result.latitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _result.longitude = null
          } else {
            _result.longitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          if (_stmt.isNull(_columnIndexOfBearing)) {
            _result.bearing = null
          } else {
            _result.bearing = _stmt.getDouble(_columnIndexOfBearing).toFloat()
          }
          val _tmpLocationModified: Int?
          if (_stmt.isNull(_columnIndexOfLocationModified)) {
            _tmpLocationModified = null
          } else {
            _tmpLocationModified = _stmt.getLong(_columnIndexOfLocationModified).toInt()
          }
          _result.locationModified = _tmpLocationModified?.let { it != 0 }
          if (_stmt.isNull(_columnIndexOfDeviceState)) {
            _result.deviceState = null
          } else {
            _result.deviceState = _stmt.getText(_columnIndexOfDeviceState)
          }
          if (_stmt.isNull(_columnIndexOfDeviceType)) {
            _result.deviceType = null
          } else {
            _result.deviceType = _stmt.getLong(_columnIndexOfDeviceType).toInt()
          }
          val _tmpModified: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfModified)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfModified)
          }
          _tmpModified = DateConverter.toDate(_tmp)
          _result.modified = _tmpModified
        } else {
          // Null when no row has this guid, as in the suspending form.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row inside a write transaction. Once it commits, the invalidation tracker lets
   * active getAll observers receive an empty list.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM device"
    // A single step() runs the DELETE to completion. use closes the statement even if step()
    // throws.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * DateConverter is called directly, not supplied as an injected converter instance, so no
   * converter classes are listed here.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
