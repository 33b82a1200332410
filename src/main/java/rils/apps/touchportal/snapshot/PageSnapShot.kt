package rils.apps.touchportal.snapshot

import java.util.HashMap

//Stores the button snapshots of a page, keyed by y * 100 + x.
data class PageSnapShot (val buttons:HashMap<Int,ButtonSnapShot>){
    /**
     * Example: x=3, y=2 gives key 203; x must stay below 100.
     */
    fun getButtonSnapshot(x:Int,y:Int):ButtonSnapShot? = buttons[y*100+x]
}
