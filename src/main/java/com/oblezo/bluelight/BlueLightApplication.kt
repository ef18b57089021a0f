/*
 * Sets up the app process when it starts: it initialises the utility library, BLEService,
 * RxActivityResult and SoundPoolUtil with `app`, and creates a `1log` folder in external storage.
 * Memory warnings are passed on to Glide so its caches shrink. The companion maps are process-wide
 * and shared by every instance. `onCreate(application)` lets a host hand in its own Application
 * before the same setup runs.
 */
package com.oblezo.bluelight

import android.app.Application
import android.os.Environment
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.oblezo.bluelight.ble.BLEService
import com.oblezo.bluelight.util.SoundPoolUtil
import com.oblezo.commom.base.IApplication
import java.io.File
import rx_activity_result2.RxActivityResult

class BlueLightApplication : Application(), IApplication {
    /**
     * Context handed to every library init. It stays null until one of the two onCreate methods
     * sets it.
     */
    var app: Application?=null

    companion object {
        var deviceVersionMap: HashMap<String, Int> = HashMap(5)

        //短mac地址 和 设备名称的map
        var SHORT_MAC_NAME_PAIR: HashMap<String, String> = HashMap(5)
    }

    /**
     * Runs for each instance created. The keys are the same each time, so the map keeps three
     * entries.
     */
    init {
        deviceVersionMap.put("AA191115", 0x0111)
        deviceVersionMap.put("AA191120", 0x0111)
        deviceVersionMap.put("AA200419", 0x0111)
    }

    override fun onCreate() {
        super.onCreate()
        // Only set when empty, so an Application passed to `onCreate(application)` is kept and not
        // replaced by `this`.
        if(app==null){
            app=this
        }

        LogUtils.e("=====BlueLightApplication, onCreate()===app=${app}")
        Utils.init(app)
        BLEService.getInstance().init(app)
        RxActivityResult.register(app)

        val file = File(Environment.getExternalStorageDirectory(), "1log")
        if (!file.exists()) {
            file.mkdirs()
        }

        SoundPoolUtil.Init(app)

    }

    override fun onLowMemory() {
        super.onLowMemory()
        Glide.get(this).onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Glide.get(this).onTrimMemory(level)

    }

    override fun onCreate(application: Application) {
        this.app=application
        onCreate()
    }
}
