/*
 * Click callback for a grid cell that receives the cell position and its ViewHolder; the default
 * body does nothing.
 */
package com.solvitra.truemobilehealth.inbox

interface GridOnClickListener {

    fun onClick(position: Int, holder: ImageAdapter.ViewHolder?) {}
}
