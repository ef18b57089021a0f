/* Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
 * only the members this app calls. */
package com.github.mikephil.charting.components;

/** A text drawn in the chart's corner; the app turns it off. */
public class Description extends ComponentBase {
}
