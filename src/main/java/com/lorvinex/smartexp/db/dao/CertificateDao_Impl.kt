/*
 * Room's implementation of CertificateDao. Each method runs its SQL through performBlocking on the
 * calling thread; writes run inside a transaction and reads run without one. A single insert
 * adapter, built in init, serves both insert and insertAll.
 */
package com.lorvinex.smartexp.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import com.lorvinex.smartexp.db.entity.CertificateEntity
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "ABSTRACT_SUPER_CALL_WARNING", "DEPRECATION")
public class CertificateDao_Impl(
  __db: RoomDatabase,
) : CertificateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCertificateEntity: EntityInsertAdapter<CertificateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCertificateEntity = object : EntityInsertAdapter<CertificateEntity>() {
      // nullif turns an id of 0 into NULL so SQLite assigns the next rowid. For example, a new
      // entity with id 0 gets a fresh id, while id 5 is stored as 5 and aborts with a constraint
      // error if 5 is already taken.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `certificate` (`certificate`,`id`) VALUES (?,nullif(?, 0))"

      protected override fun bind(statement: SQLiteStatement, entity: CertificateEntity) {
        statement.bindText(1, entity.certificate)
        statement.bindLong(2, entity.id.toLong())
      }
    }
  }

  public override fun insert(cert: CertificateEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfCertificateEntity.insert(_connection, cert)
  }

  /**
   * The whole list goes in one transaction, so a row that aborts also rolls back the rows inserted
   * before it.
   */
  public override fun insertAll(cert: List<CertificateEntity>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfCertificateEntity.insert(_connection, cert)
  }

  public override fun getAll(): List<CertificateEntity> {
    val _sql: String = "SELECT * FROM certificate"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCertificate: Int = getColumnIndexOrThrow(_stmt, "certificate")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: MutableList<CertificateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CertificateEntity
          val _tmpCertificate: String
          _tmpCertificate = _stmt.getText(_columnIndexOfCertificate)
          _item = CertificateEntity(_tmpCertificate)
          // id is not a constructor argument, so it is set after construction, and the stored long
          // is narrowed to Int.
          _item.id = _stmt.getLong(_columnIndexOfId).toInt()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteAll() {
    val _sql: String = "DELETE FROM certificate"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because no column of this DAO needs DateConverter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
