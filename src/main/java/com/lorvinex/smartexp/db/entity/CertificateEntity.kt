package com.lorvinex.smartexp.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.lorvinex.util.Utility

@Entity(tableName = "certificate")
data class CertificateEntity(
    @ColumnInfo(name = "certificate")
    var certificate: String) {

    constructor(nks: ByteArray) : this(Utility.toHexString(nks, nks.size))

    /**
     * Declared outside the primary constructor, so the data class copy and componentN functions
     * ignore it; copy() yields id 0, which Room treats as unset on insert with autoGenerate.
     */
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    override fun toString(): String {
        return "certificate db id: $id cert: $certificate"
    }

    /**
     * Rows with the same certificate text but different ids compare equal, which matches hashCode
     * below, so a Set keeps only one of them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CertificateEntity) return false
        if (certificate != other.certificate) return false
        return true
    }

    override fun hashCode(): Int {
        return certificate.hashCode()
    }

    fun getCertificateBytes(): ByteArray {
        return Utility.hexStringToByteArray(certificate)
    }
}
