/* Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
 * only the members this app calls. */
package com.github.mikephil.charting.components;

/** The list of data set labels under the chart. */
public class Legend extends ComponentBase {
}
