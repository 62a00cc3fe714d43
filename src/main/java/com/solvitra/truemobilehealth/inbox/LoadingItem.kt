/*
 * A list row that stands only for the loading placeholder.
 */
package com.solvitra.truemobilehealth.inbox

class LoadingItem : ListItem() {
    override fun getType() = TYPE_LOADING
}
