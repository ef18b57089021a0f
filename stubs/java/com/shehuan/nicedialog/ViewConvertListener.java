/* Stand-in for the NiceDialog library (com.shehuan.nicedialog), which no registry serves here:
 * only the members this app calls. */
package com.shehuan.nicedialog;

/** Fills a NiceDialog's views once its layout is inflated. */
public abstract class ViewConvertListener {
    protected abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);
}
