/*
 * Builds the one Room database that holds devices, certificates and configurations, and stores
 * Date columns through DateConverter. getInstance builds it once under a lock and caches it in
 * INSTANCE. Two paths feed isDatabaseCreated: the creation callback and the file check in
 * updateDatabaseCreated. Observers can watch getDatabaseCreated to wait until the database exists.
 * Room supplies the three DAO getters.
 */
package com.lorvinex.smartexp.db

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lorvinex.smartexp.AppExecutors
import com.lorvinex.smartexp.db.converter.DateConverter
import com.lorvinex.smartexp.db.dao.CertificateDao
import com.lorvinex.smartexp.db.dao.ConfigurationDao
import com.lorvinex.smartexp.db.dao.DeviceDao
import com.lorvinex.smartexp.db.entity.CertificateEntity
import com.lorvinex.smartexp.db.entity.ConfigurationEntity
import com.lorvinex.smartexp.db.entity.DeviceEntity

/**
 * The Room database of the app.
 * 应用数据库类。包含相应的数据访问对象。
 */
@Database(      // 设置应用数据库
    entities = [DeviceEntity::class, CertificateEntity::class, ConfigurationEntity::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(DateConverter::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun deviceDao(): DeviceDao

    abstract fun certificateDao(): CertificateDao

    abstract fun configurationDao(): ConfigurationDao

    /**
     * Has no value until one of the two paths posts true, and it is never set back to false.
     */
    private val isDatabaseCreated = MutableLiveData<Boolean>()

    companion object {
        // 防止多个实例同时出现
        @Volatile
        private var INSTANCE: AppDatabase? = null
        // 设置数据库名称
        private const val DATABASE_NAME = "smartexp-db"

        // Double-checked locking: the volatile read skips the lock once INSTANCE is set, and the
        // second check inside synchronized stops two threads that both saw null from building two
        // databases. The application context is used so the cached singleton does not keep an
        // Activity alive.
        fun getInstance(context: Context, executors: AppExecutors): AppDatabase =   // 获取实例
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context.applicationContext, executors)
                    .apply{updateDatabaseCreated(context.applicationContext)}
                    .also { INSTANCE = it }
            }

        // Marks the database as created once Room has created it for the first time.
        private fun buildDatabase(appContext: Context, executors: AppExecutors): AppDatabase =
            Room.databaseBuilder(appContext.applicationContext, AppDatabase::class.java, DATABASE_NAME)
                .addCallback(
                    object : Callback() {
                        // Room calls this only when it creates the database file at its first
                        // open. The work is posted to the disk executor, and by the time it runs,
                        // getInstance returns the cached INSTANCE.
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                            executors.diskIO().execute{
                                //notify that the database was created and it's ready to be used
                                getInstance(appContext, executors).setDatabaseCreated()
                            }
                        }
                    }
                )
                .fallbackToDestructiveMigration() // if schema was changed delete all database data (misfortune)
                .build()
    }

    /**
     * Covers later launches: onCreate fires only when the file is first made, so if the file
     * already exists the database is ready and true is posted at once.
     */
    private fun updateDatabaseCreated(context: Context) {
        if(context.getDatabasePath(DATABASE_NAME).exists()) {
            this.setDatabaseCreated()
        }
    }

    /**
     * postValue may be called from any thread, such as the disk executor, and observers receive
     * the value on the main thread.
     */
    private fun setDatabaseCreated() {
        isDatabaseCreated.postValue(true)
    }

    fun getDatabaseCreated(): LiveData<Boolean> {
        return isDatabaseCreated
    }


}
