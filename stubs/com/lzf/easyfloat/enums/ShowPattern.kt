// Stand-in for EasyFloat's ShowPattern (com.lzf.easyfloat.enums).
package com.lzf.easyfloat.enums

/** ALL_TIME: a system overlay window, shown over every app until hidden or dismissed. */
enum class ShowPattern {
    /**
     * Only ALL_TIME here; EasyFloat also has CURRENT_ACTIVITY, FOREGROUND and BACKGROUND.
     */
    ALL_TIME
}
