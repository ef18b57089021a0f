/*
 * Adapts a Kotlin function to View.OnClickListener; whatever the function returns is ignored.
 */
package com.oblezo.bluelight.ui

import android.view.View

class OnClickFunctionAdapter(private val function: (view: View?) -> Any?) : View.OnClickListener {

    override fun onClick(view: View?) {
        function.invoke(view)
    }

}
