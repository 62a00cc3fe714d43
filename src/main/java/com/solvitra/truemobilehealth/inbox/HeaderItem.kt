package com.solvitra.truemobilehealth.inbox

/**
 * Date cell
 *
 * @param date the date shown in the header, stored upper-cased
 */
class HeaderItem(date: String) : ListItem() {

    /**
     * Upper-cased with the default locale.
     */
    val date: String = date.toUpperCase()
    override fun getType() = TYPE_HEADER

}
