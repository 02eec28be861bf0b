/*
 * Gates reader update operations on a connected reader. Each method first checks that reader is
 * not null, then keys its stored state by PMEngine.getReaderSn() through a DatabaseManager over
 * SharedPreferences. Checks go to source, and the actual update goes to the updater from the
 * fabric. Without a reader, the query methods return false and the setters do nothing.
 */
package ru.elsatra.PMCore.Update

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences

import ru.elsatra.PMCore.Devices.Readers.BaseReader
import ru.elsatra.PMCore.PMEngine

class UpdateManager(fabric: UpdaterFabric, val source: ManagerDataSource, private val database: SharedPreferences, var reader: BaseReader?, var context: Context) {
    companion object {
        const val databaseName = "ru.elsatra.PMCore.updater"
    }
    private var updater: WelberaUpdater = fabric.getUpdaterForReader()
    private var dataMan:DatabaseManager=DatabaseManager(database)

    fun checkUpdatesFor(is_public: Boolean){
        // This error goes to updaterEvents, while updateReader reports the same missing reader to
        // readerUpdateEvents.
        if(reader!=null)source.checkUpdates(PMEngine.getReaderSn(), is_public, database)
        else PMEngine.updaterEvents.errorOccured(-1,"Нет подключения к ридеру.")
    }
    fun getUpdatesFor(): Boolean {
        // Returns whatever source last set, whether or not a reader is connected.
        return source.needUpdate
    }
    fun updateReader(url:String,device: BluetoothDevice,token:String){
        if(reader!=null) {
            // The update is recorded for this serial before the updater starts.
            dataMan.updateReader(PMEngine.getReaderSn())
            updater.update(url, device, context,token)
        }
        else PMEngine.readerUpdateEvents.errorOccured(-1,"Нет подключения к ридеру.")

    }
    fun checkUpdateSuccess():Boolean{
        if(reader!=null)return updater.checkUpdatesStatus()
        return false
    }
    fun ignoreUpdate(){
        if(reader!=null)dataMan.ignoreUpdate(PMEngine.getReaderSn())
    }
    fun refuseUpdate(){
        if(reader!=null)dataMan.refuseUpdate(PMEngine.getReaderSn())
    }
    fun isUpdateRequired():Boolean{
        return if(reader!=null)dataMan.isUpdateRequired(PMEngine.getReaderSn())
        else false
    }
    fun hasUpdate():Boolean{
        return if(reader!=null)dataMan.hasUpdate(PMEngine.getReaderSn())
        else false
    }
    fun setUpdates(updates:Boolean){
        if(reader!=null)dataMan.setUpdates(updates,PMEngine.getReaderSn())
    }
}
