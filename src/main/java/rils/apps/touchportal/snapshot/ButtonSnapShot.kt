package rils.apps.touchportal.snapshot

//This will store the information about the button.
data class ButtonSnapShot (val title:String,val textColor:Int,val textPosition:Int,val textAlignment:Int,val textSize:Int,val bgColorStart:Int,val bgColorEnd:Int,val icon:String,val isRounded:Boolean,val isIconStretched:Boolean,val isBgTransparent:Boolean,val backgroundDirection:Int)
