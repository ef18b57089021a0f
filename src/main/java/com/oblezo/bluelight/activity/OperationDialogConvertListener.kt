/*
 * Dialog view binder that leaves the inflated layout as is, with no text or listeners bound.
 */
package com.oblezo.bluelight.activity

import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder

class OperationDialogConvertListener : ViewConvertListener() {


    override fun convertView(holder: ViewHolder?, dialog: BaseNiceDialog?) {
    }
}
