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
    /**
     * Type 0 marks a date header row.
     */
    override fun getType() = 0

}
