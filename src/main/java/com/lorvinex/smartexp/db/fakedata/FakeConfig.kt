/*
 * Holds one fixed table of ConfId.ParamConst records and hands it out through a single read-only
 * property. Each record pairs a Long identifier with an Int, three Boolean flags, a short label
 * and a longer description, all given as literals in the order written. Nothing is read from the
 * database or the network here, and the object keeps no mutable state. The property's getter
 * builds the whole list from scratch on each access, so callers get a new List instance every
 * time, holding the same values in the same order.
 */
package com.lorvinex.smartexp.db.fakedata

import com.lorvinex.confparam.ConfId

/**
 * A Kotlin object, so there is one lazily initialised instance per class loader; it declares no
 * backing fields, so that instance carries nothing between calls.
 */
object FakeConfig {

        /**
         * Declared with a custom getter and no initializer, so no list is cached: every read of
         * fakeData runs listOf again and constructs every ConfId.ParamConst anew. For example, two
         * reads in a row return two separate lists, so comparing them with === gives false. A
         * caller that reads the property inside a loop pays for building the whole table on each
         * iteration, and holding the result in a local value avoids that repeated work. The
         * declared type is the read-only List interface, so callers cannot add or remove records
         * through it.
         */
        val fakeData: List<ConfId.ParamConst>
            get() {
                // Records are written as positional arguments: the Long identifier first, then the
                // Int, the three Booleans, the label and the description. Every Long identifier in
                // the table is distinct, but the Int is not. The value 9999 appears on the 100L,
                // 195526177L and 268435457L records, and 253 appears on both 8198L and 8192L, so
                // the Int alone cannot pick out one record. The list keeps the written order,
                // which follows neither number; for example, 4115L sits between 4108L and 4109L.
                // The group headings inside the list are only comments, and the MotionFilter
                // heading appears twice.
                val fakeConfIdEntries = listOf(

                        ConfId.ParamConst(100L, 9999, false, false, false, "DST", "status report destination"),

                        // Device information - read only
                        ConfId.ParamConst(256L, 900, true, false, false, "Device hardware platform", "Device hardware platform"),
                        ConfId.ParamConst(257L, 901, true, false, true, "Application name", "Application name"),
                        ConfId.ParamConst(258L, 902, true, false, true, "Build timestamp", "Build timestamp"),
                        ConfId.ParamConst(259L, 903, true, false, true, "UID hash", "Changes every build"),
                        ConfId.ParamConst(255L, 904, true, false, true, "Lock and fuse bits", "Lock and fuse bits"),
                        ConfId.ParamConst(8208L, 905, true, false, true, "Application revision number", "Application revision number"),
                        ConfId.ParamConst(8209L, 906, true, false, true, "Shared library revision number", "Shared library revision number"),
                        ConfId.ParamConst(260L, 907, true, false, false, "Uptime", "Device uptime since last boot (ms)"),

                        // PHY
                        ConfId.ParamConst(512L, 701, false, false, false, "Radio channel", "Default radio channel"),
                        ConfId.ParamConst(513L, 700, false, false, false, "Radio address", "Radio address"),
                        ConfId.ParamConst(514L, 702, true, false, true, "Current radio channel", "Current radio channel"),
                        ConfId.ParamConst(515L, 703, false, true, false, "Radio transmit power", "Sets the radio transmit power for the default radio module"),
                        ConfId.ParamConst(516L, 705, false, true, false, "869 radio transmit power", "Sets the radio transmit power for the 869 radio module"),
                        ConfId.ParamConst(517L, 706, false, true, false, "Def. communication group", "Logically separates the set of devices. Value 255 is a broadcast group"),
                        ConfId.ParamConst(518L, 704, false, true, false, "869 radio frequency", "Sets the radio frequency of the 869 radio module"),
                        ConfId.ParamConst(519L, 799, false, true, false, "Seismic event group", "Logically separates the set of devices within a seismic group. Value 255 is a broadcast group"),

                        // Mobile link constants
                        ConfId.ParamConst(4096L, 200, false, false, false, "APN", "Access point name. given by the SIM card provider"),
                        ConfId.ParamConst(4097L, 201, false, false, false, "APN user", "User name. given by the SIM card provider"),
                        ConfId.ParamConst(4098L, 202, false, false, false, "APN password", "Password. given by the SIM card provider"),
                        ConfId.ParamConst(4099L, 203, false, false, false, "Server address", "Server address"),
                        ConfId.ParamConst(4100L, 204, false, false, false, "Server port", "Server port"),
                        ConfId.ParamConst(4101L, 207, true, false, false, "Mobile RSSI", "Modem received signal strength indication"),
                        ConfId.ParamConst(4102L, 209, false, false, false, "Mobile modem frequency", "Modem band. consult manual for possible values"),
                        ConfId.ParamConst(4103L, 210, true, false, false, "Mobile modem model", "Modem hardware"),
                        ConfId.ParamConst(4104L, 211, true, false, false, "Mobile modem firmware", "Modem software revision"),
                        ConfId.ParamConst(4105L, 217, false, true, false, "Mobile power saving enabled", "Enable/disable modem power saving"),
                        ConfId.ParamConst(4106L, 212, true, false, false, "Mobile modem IMEI", "Modem IMEI number"),
                        ConfId.ParamConst(4107L, 208, true, false, false, "Mobile BER", "Modem bit error rate"),
                        ConfId.ParamConst(4108L, 215, false, true, false, "Use integrated SIM", "Use integrated SIM card"),
                        ConfId.ParamConst(4115L, 219, true, false, false, "Current SIM slot", "Current Sim slot used by modem"),
                        ConfId.ParamConst(4109L, 214, true, false, false, "Mobile connection error", "Displays the last connection error"),
                        ConfId.ParamConst(4110L, 213, true, false, false, "SIM ICCID", "SIM integrated circuit card identifier number"),
                        ConfId.ParamConst(4111L, 205, true, false, false, "Mobile operator", "Selected mobile operator"),
                        ConfId.ParamConst(4112L, 206, true, false, false, "Mobile network status", "Mobile network registration status"),
                        ConfId.ParamConst(4113L, 216, false, true, false, "Modem status LED enabled", "Enable/disable modem status LED functionality"),
                        ConfId.ParamConst(4114L, 218, false, true, false, "Modem remote wakeup enabled", "Enable/disable modem remote wakeup"),

                        // Mobile link WakeUp constants
                        ConfId.ParamConst(4352L, 240, false, true, false, "Wake up for any phone call", "Wake up bridge for any caller ID"),
                        ConfId.ParamConst(4353L, 241, false, true, false, "Accepted wakeup phone number(s)", "List of accepted caller IDs for bridge wakeup"),

                        // Time zone
                        ConfId.ParamConst(8224L, 400, false, false, false, "Time zone", "The device time offset from UTC (in minutes)"),
                        ConfId.ParamConst(8225L, 401, false, false, false, "DST offset", "Daylight Saving Time offset (in minutes). When offset is 0, DST is off"),
                        ConfId.ParamConst(8246L, 402, false, false, false, "DST start time", "Daylight Saving Time start time (in minutes)"),
                        ConfId.ParamConst(8226L, 403, false, false, false, "DST start day", "Daylight Saving Time start day"),
                        ConfId.ParamConst(8227L, 404, false, false, false, "DST start month", "Daylight Saving Time start month"),
                        ConfId.ParamConst(8247L, 405, false, false, false, "DST end time", "Daylight Saving Time end time (in minutes)"),
                        ConfId.ParamConst(8228L, 406, false, false, false, "DST end day", "Daylight Saving Time end day"),
                        ConfId.ParamConst(8229L, 407, false, false, false, "DST end month", "Daylight Saving Time end month"),

                        // DaysOfWeek
                        ConfId.ParamConst(8230L, 301, false, false, false, "Mon arming start", "Guarding start time (in minutes) on Monday"),
                        ConfId.ParamConst(8231L, 302, false, false, false, "Mon arming stop", "Guarding stop time (in minutes) on Monday"),
                        ConfId.ParamConst(8232L, 303, false, false, false, "Tue arming start", "Guarding start time (in minutes) on Tuesday"),
                        ConfId.ParamConst(8233L, 304, false, false, false, "Tue arming stop", "Guarding stop time (in minutes) on Tuesday"),
                        ConfId.ParamConst(8234L, 305, false, false, false, "Wed arming start", "Guarding start time (in minutes) on Wednesday"),
                        ConfId.ParamConst(8235L, 306, false, false, false, "Wed arming stop", "Guarding stop time (in minutes) on Wednesday"),
                        ConfId.ParamConst(8236L, 307, false, false, false, "Thu arming start", "Guarding start time (in minutes) on Thursday"),
                        ConfId.ParamConst(8237L, 308, false, false, false, "Thu arming stop", "Guarding stop time (in minutes) on Thursday"),
                        ConfId.ParamConst(8238L, 309, false, false, false, "Fri arming start", "Guarding start time (in minutes) on Friday"),
                        ConfId.ParamConst(8239L, 310, false, false, false, "Fri arming stop", "Guarding stop time (in minutes) on Friday"),
                        ConfId.ParamConst(8240L, 311, false, false, false, "Sat arming start", "Guarding start time (in minutes) on Saturday"),
                        ConfId.ParamConst(8241L, 312, false, false, false, "Sat arming stop", "Guarding stop time (in minutes) on Saturday"),
                        ConfId.ParamConst(8242L, 313, false, false, false, "Sun arming start", "Guarding start time (in minutes) on Sunday"),
                        ConfId.ParamConst(8243L, 314, false, false, false, "Sun arming stop", "Guarding stop time (in minutes) on Sunday"),

                        // WatchdogPhotos
                        ConfId.ParamConst(8198L, 253, false, false, false, "RC photos interval", "Routine check interval for RC photo"),
                        ConfId.ParamConst(8192L, 253, false, false, false, "RC photo interval", "Watchdog photo time in minutes"),
                        ConfId.ParamConst(8197L, 254, false, false, true, "RC photos with interval", "Routine check photos are interval based"),

                        // WatchdogTask
                        ConfId.ParamConst(8193L, 250, false, false, false, "RC interval", "Watchdog period in minutes"),
                        ConfId.ParamConst(8194L, 251, false, true, false, "RC jitter", "Watchdog jitter time in minutes"),
                        ConfId.ParamConst(8195L, 252, false, true, false, "RC anchor", "Watchdog anchor time in minutes"),

                        // LinkQualityReportTime
                        ConfId.ParamConst(8196L, 255, false, true, false, "Link quality RC time", "Link quality report time in minutes"),
                        ConfId.ParamConst(8272L, 256, false, true, false, "Link quality RC period", "Link quality RC period in minutes"),
                        ConfId.ParamConst(8273L, 257, false, true, false, "Link quality jitter", "Link quality RC jitter time in minutes"),
                        ConfId.ParamConst(8274L, 258, false, true, false, "Link quality anchor", "Link quality RC anchor time in minutes"),

                        // LinkQuality tracking
                        ConfId.ParamConst(8276L, 259, false, true, false, "Link quality maximum age", "Maximum data age in minutes, after which the entry is deleted"),
                        ConfId.ParamConst(8211L, 260, true, true, false, "Link Quality", "Link quality table"),
                        ConfId.ParamConst(8277L, 261, false, true, false, "Reset link quality data", "Manually reset all current link quality data"),

                        // SoftwareVersion
                        ConfId.ParamConst(8210L, 3, true, false, false, "Software version", "Software version"),

                        // MotionFilter
                        ConfId.ParamConst(8212L, 1, false, false, false, "Guarding start hour", "Guarding start hour"),
                        ConfId.ParamConst(8213L, 2, false, false, false, "Guarding stop hour", "Guarding stop hour"),

                        // TamperTask
                        ConfId.ParamConst(8214L, 501, false, false, false, "Tamper sensor pause", "The duration after a theft alarm when both PIR and Tamper interrupts are disabled"),
                        ConfId.ParamConst(8218L, 502, false, false, false, "Tamper sensitivity", "The tamper sensor acceleration sensitivity in mg"),

                        // CameraTask
                        ConfId.ParamConst(8244L, 506, false, false, true, "Camera mode", "Select camera mode: 0=auto, 1=day, 2=night"),
                        ConfId.ParamConst(8215L, 503, false, false, false, "Photos per trigger", "Number of photos to take with each alarm"),
                        ConfId.ParamConst(8216L, 504, false, false, false, "Photo interval", "Minimum interval between individual multiple photos"),

                        // MotionFilter
                        ConfId.ParamConst(8217L, 505, false, false, false, "Motion sensor pause", "The duration after a PIR alarm when PIR interrupts are disabled. Tamper interrupts are enabled"),

                        // Battery
                        ConfId.ParamConst(195526177L, 9999, false, false, false, "Battery", "Battery voltage"),

                        // Device Memory
                        ConfId.ParamConst(8245L, 899, false, false, false, "Erase device memory", "Erase alarm database in mote's flash"),

                        // PIR Sensor
                        ConfId.ParamConst(8308L, 599, false, false, false, "PIR enabled", "Turn PIR sensor on or off globally"),
                        ConfId.ParamConst(8280L, 600, true, false, false, "PIR firmware version", "PIR firmware version"),
                        ConfId.ParamConst(8281L, 601, true, false, false, "PIR hardware version", "PIR hardware version"),
                        ConfId.ParamConst(8288L, 602, false, true, false, "PIR Motion sensitivity", "PIR 1. sensor gain"),
                        ConfId.ParamConst(8289L, 603, false, true, false, "PIR sensor 2 gain", "PIR 2. sensor gain"),
                        ConfId.ParamConst(8290L, 604, false, true, false, "PIR sensor 3 gain", "PIR 3. sensor gain"),
                        ConfId.ParamConst(8291L, 605, false, true, false, "PIR sensor 4 gain", "PIR 4. sensor gain"),
                        ConfId.ParamConst(8292L, 606, true, false, true, "PIR temperature", "Temperature on PIR sensor board"),
                        ConfId.ParamConst(8293L, 607, false, false, true, "Temp controlled PIR gain", "Adjust PIR sensor gain based on temperature"),
                        ConfId.ParamConst(8294L, 608, false, false, true, "Alarm window max width", "Maximum width the alarm window will expand to"),
                        ConfId.ParamConst(8295L, 609, false, false, true, "Alarm window min width", "Minimum width the alarm window will expand to"),
                        ConfId.ParamConst(8296L, 610, false, false, true, "Signal bound touch speed", "How quickly both bounds must be touched (samples)"),
                        ConfId.ParamConst(8297L, 611, false, false, true, "Bounds adaption speed", "How quickly bounds adapt (less is more)"),
                        ConfId.ParamConst(8304L, 612, false, false, true, "Small std dev adaption speed", "Adaption rate for small standard deviations"),
                        ConfId.ParamConst(8305L, 613, false, false, true, "Mean adaption speed", "How quickly mean adapts to signal fluctations"),
                        ConfId.ParamConst(8311L, 614, false, false, true, "External power fail deadband", "Duration after trigger for which External Power ISR is disabled"),
                        ConfId.ParamConst(8312L, 615, false, false, true, "Internal Battery charge fail deadband", "Duration after trigger for which Battery charging ISR is disabled"),

                        // Addon
                        ConfId.ParamConst(8259L, 99, false, true, false, "Device model", "Device model identificator"),

                        // Bridget system configuration
                        ConfId.ParamConst(8256L, 100, true, false, false, "Software Major version", "Software Major version"),
                        ConfId.ParamConst(8257L, 101, true, false, false, "Software Minor version", "Software Minor version"),
                        ConfId.ParamConst(8258L, 102, true, false, false, "Software Bugfix version", "Software Bugfix version"),
                        ConfId.ParamConst(8260L, 105, true, false, false, "Camera firmware version", "Camera firmware version"),
                        ConfId.ParamConst(8261L, 106, true, false, false, "Camera hardware version", "Camera hardware version"),
                        ConfId.ParamConst(8262L, 107, false, true, false, "Thumbnail size", "Create Roi thumbnail size"),

                        // Siren
                        ConfId.ParamConst(8306L, 550, false, true, false, "Siren signal tempo", "Siren signal tempo in milliseconds"),
                        ConfId.ParamConst(8307L, 551, false, true, false, "Siren signal pattern", "A sequence of ones (on) and zeros (off)"),

                        // Keypad
                        ConfId.ParamConst(8309L, 552, true, false, false, "Keypad hardware version", "Keypad hardware version"),
                        ConfId.ParamConst(8310L, 553, true, false, false, "Keypad firmware version", "Keypad firmware version"),

                        // Smart sensors
                        ConfId.ParamConst(218103809L, 1001, false, false, false, "Count period", "ConfSensor count sensor period"),
                        ConfId.ParamConst(218103810L, 1002, false, false, false, "Battery period", "ConfSensor battery sensor period"),
                        ConfId.ParamConst(218103811L, 1003, false, false, false, "Light period", "ConfSensor count sensor period"),
                        ConfId.ParamConst(218103812L, 1004, false, false, false, "Temp period", "ConfSensor temperature sensor period"),
                        ConfId.ParamConst(218103813L, 1005, false, false, false, "Hum period", "ConfSensor humidity sensor period"),
                        ConfId.ParamConst(218103823L, 1006, false, false, false, "Tamp period", "ConfSensor tamper sensor period"),

                        // USER Defined/Implemented Configuration IDs
                        ConfId.ParamConst(268435457L, 9999, false, false, false, "Name", "name of the mote"),
                        ConfId.ParamConst(4117L, 221, false, true, false, "CHAP authentification", "Setting to enable(1) CHAP authentification or disable(0)"),
                        ConfId.ParamConst(8263L, 108, false, true, false, "Day Exposure time (micro sec)", "Maximun day exposure time (us)"),
                        ConfId.ParamConst(8264L, 109, false, true, false, "Night Exposure time (micro sec)", "Maximun night exposure time (us)"),
                        ConfId.ParamConst(8704L, 110, false, true, false, "Thumbnail picture quality", "Default thumbnail quality that is applied for Create ROI cmd v1"),
                        ConfId.ParamConst(8705L, 111, false, true, false, "Full picture quality", "Default full pic. quality that is applied for Create ROI cmd v1"),
                        ConfId.ParamConst(8314L, 2000, true, false, false, "Claimed", "Device claimed status")
                )

                // Returns the list just built; nothing else holds a reference to it, so each
                // caller owns its own instance of the table.
                return fakeConfIdEntries
            }
}
