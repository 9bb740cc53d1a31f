package com.weather.privacy.data

import com.weather.privacy.data.db.PrivacyConfigDao

internal class DefaultPrivacyConfigCacheClearer(val privacyConfigDao: PrivacyConfigDao) : PrivacyConfigCacheClearer {

    override fun clearCache() {
        // delete on a separate thread instead of the calling thread
        Thread(Runnable {
            // Runs on a new thread, so clearCache returns before rows are deleted and an immediate
            // read may still see them.
            privacyConfigDao.deleteAll()
        }).start()
    }
}
