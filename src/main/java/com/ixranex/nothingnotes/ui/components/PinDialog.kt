package com.ixranex.nothingnotes.ui.components

object PinDialog {
    /**
     * SET, VERIFY and CHANGE are the only modes declared here.
     */
    enum class Mode { SET, VERIFY, CHANGE }
}
