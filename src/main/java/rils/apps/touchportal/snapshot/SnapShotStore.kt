package rils.apps.touchportal.snapshot

import java.util.HashMap

//This will store metadata of a button
object SnapShotStore {
    private val snapshots = HashMap<String,PageSnapShot>()
    private val temporarySnapshots = HashMap<Int,ButtonSnapShot>()
    fun addPageSnapShot(pageName:String,page:PageSnapShot) {
        // A page stored under an existing name replaces the earlier one.
        snapshots[pageName] = page
    }
    fun getButtonSnapShot(pageName: String,x:Int,y:Int):ButtonSnapShot? = snapshots[pageName]?.getButtonSnapshot(x,y)
    //Falls back to the last stored temporary snapshot, if any was set
    fun getTempButtonSnapshot(x:Int,y:Int):ButtonSnapShot? = temporarySnapshots[y*100+x]?:if (::tempButtonSnapShot.isInitialized) tempButtonSnapShot else null
    fun setTempButtonSnapshot(x:Int,y:Int,buttonSnapShot: ButtonSnapShot) {
        temporarySnapshots[y*100+x] = buttonSnapShot
        // Also kept as the latest snapshot, which getTempButtonSnapshot returns for positions
        // never set.
        tempButtonSnapShot = buttonSnapShot
    }
    private lateinit var tempButtonSnapShot:ButtonSnapShot
}
