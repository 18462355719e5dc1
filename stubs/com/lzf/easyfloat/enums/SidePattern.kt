// Stand-in for EasyFloat's SidePattern (com.lzf.easyfloat.enums).
package com.lzf.easyfloat.enums

/** RESULT_SIDE: the float may be dragged and settles on the nearer side edge when let go. */
enum class SidePattern {
    /**
     * Only RESULT_SIDE here; EasyFloat defines many more side patterns.
     */
    RESULT_SIDE
}
