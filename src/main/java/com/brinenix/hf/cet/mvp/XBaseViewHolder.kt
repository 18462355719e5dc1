/*
 * Wraps the adapter library's view holder and exposes its item view, positions and view type
 * through renamed getters that read straight from the parent class.
 */
package com.brinenix.hf.cet.mvp

import android.view.View

import com.chad.library.adapter.base.viewholder.BaseViewHolder

open class XBaseViewHolder (view: View) : BaseViewHolder(view) {

    /**
     * Returns the parent's itemView field through a method call.
     */
    fun itemView(): View = itemView

    // 避免和父类产生冲突，添加 1
    val adapterPosition1: Int @JvmName("getAdapterPosition1")
    get() = super.getAdapterPosition()

    val itemViewType1: Int @JvmName("getItemViewType1")
    get() = super.getItemViewType()

    val bindingAdapterPosition1: Int @JvmName("getBindingAdapterPosition1")
    get() = super.getBindingAdapterPosition()
}
