/*
 * Declares the Room operations on the certificate table: single and batch insert, a read of every
 * row and a delete of every row. None of them suspend, so each blocks its caller.
 */
package com.lorvinex.smartexp.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.lorvinex.smartexp.db.entity.CertificateEntity

@Dao
interface CertificateDao {
    @Insert
    fun insert(cert: CertificateEntity)

    @Insert
    fun insertAll(cert: List<CertificateEntity>)

    @Query(value = "SELECT * FROM certificate")
    fun getAll(): List<CertificateEntity>

    @Query(value = "DELETE FROM certificate")
    fun deleteAll()


}
